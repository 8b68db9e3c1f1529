package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 7
public final class VehicleDataProvider {
    private VehicleDataProvider() {}
    public static final class Snapshot {
        public static Snapshot demo() { return new Snapshot(); }
        public static Snapshot from(ObdVehicleDataProvider.Snapshot s) { return new Snapshot(); }
    }
}
