/*
 * An editor screen for the layout of one vehicle-status card. It looks up that card's current size
 * on the desktop and shows a scaled preview in which elements can be tapped, dragged, resized and
 * snapped. Dialogs let the user add data or text elements, edit an element's properties, pick a
 * font, reset the layout and save it. EditorView holds the config loaded for the card id that came
 * with the launching intent. Every edit changes that object only, until Save writes it back.
 * Element positions and sizes are stored as fractions of the card. Touch handling and drawing work
 * in card design units, which are scaled to fit the view.
 */
package com.cybevex.mikucarlauncher;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class VehicleCardEditorActivity extends SettingsNightThemeActivity {
    /**
     * Key events go to HomeKeyHelper first and stop there if it handles them. The two constants
     * are the preview card size used when the card's real geometry cannot be resolved.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (HomeKeyHelper.handle(this,event)) return true; return super.dispatchKeyEvent(event); }  private static final float LEGACY_PREVIEW_W=1000f;
    private static final float LEGACY_PREVIEW_H=520f;
    /**
     * The preview starts at the fallback size. It is replaced only when a matching card with width
     * and height above 1 is found.
     */
    private float previewCardWidth=LEGACY_PREVIEW_W;
    private float previewCardHeight=LEGACY_PREVIEW_H;
    /**
     * This alpha is applied to the card surface fill in the preview; the default of 255 draws it
     * opaque.
     */
    private int previewCardSurfaceAlpha=255;
    private boolean previewGeometryResolved=false;
    private String cardId="";
    private EditorView editor; private TextView status;
    /**
     * The order matters here. cardId must be set before buildUi, because EditorView's field
     * initializer loads the config by cardId. The geometry lookup also matches cards by cardId. A
     * missing extra becomes "" so the equals checks never see null.
     */
    @Override protected void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); keepFullscreen(); cardId=getIntent().getStringExtra("card_id"); if(cardId==null)cardId=""; resolveCurrentDesktopCardGeometry(); buildUi(); }  private void resolveCurrentDesktopCardGeometry() {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Pages are loaded and converted to rects against this logical viewport width, so the
            // preview matches the size the card has on the real desktop.
            float pageWidth = DesktopCardLayout.viewportLogicalWidth(metrics.widthPixels, metrics.heightPixels);
            List<DesktopCardLayout.Page> pages = DesktopCardLayout.loadPages(this, pageWidth);
            for (DesktopCardLayout.Page page : pages) {
                for (DesktopCardLayout.CardItem card : page.cards) {
                    // Only the first card whose id matches is used; the method returns after it
                    // whether or not its geometry was usable.
                    if (!cardId.equals(card.id)) continue;
                    RectF rect = DesktopCardLayout.toRect(this, card, pageWidth);
                    // A degenerate rect of 1 unit or less keeps the fallback size and alpha, and
                    // the log then reports resolved=false.
                    if (rect.width() > 1f && rect.height() > 1f) {
                        previewCardWidth = rect.width();
                        previewCardHeight = rect.height();
                        previewCardSurfaceAlpha = DesktopCardLayout.resolveSurfaceAlpha(this, card);
                        previewGeometryResolved = true;
                    }
                    // The ratio divides by at least 1, so a zero height cannot produce an infinite
                    // or NaN value in the log.
                    DebugLogManager.log(this, "VEHICLE_CARD_EDITOR", "resolved cardId=" + cardId + "; width=" + previewCardWidth + "; height=" + previewCardHeight + "; ratio=" + (previewCardWidth / Math.max(1f, previewCardHeight)) + "; resolved=" + previewGeometryResolved);
                    return;
                }
            }
        } catch (Throwable throwable) {
            // Any failure while loading pages or cards leaves the fallback geometry in place and
            // goes on to the fallback log line.
            DebugLogManager.logException(this, "VEHICLE_CARD_EDITOR_GEOMETRY_FAILED", throwable);
        }
        // This line is reached when no card matched the id or when loading threw.
        DebugLogManager.log(this, "VEHICLE_CARD_EDITOR", "card geometry not found; fallback=" + previewCardWidth + "x" + previewCardHeight + "; cardId=" + cardId);
    }

    private String previewGeometryText() {
        // With the fallback size this yields 1000 × 520 and a ratio of 1000/520, shown as
        // "1.92:1". Locale.US keeps a dot as the decimal separator.
        return "当前桌面卡片：" + Math.round(previewCardWidth) + " × " + Math.round(previewCardHeight) + "，比例 " + String.format(Locale.US, "%.2f:1", previewCardWidth / Math.max(1f, previewCardHeight));
    }

     /**
      * The screen is built top to bottom: a title row, a status line, a row of equal-weight action
      * buttons, and the editor filling the remaining height. status is assigned before EditorView
      * exists, so updateStatus can rely on it. Restore defaults resets only the in-memory config
      * after confirmation; nothing is stored until Save, which saves and then closes the screen.
      */
     private void buildUi(){ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(238,241,246)); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(18),0,dp(18),0); top.setBackgroundColor(Color.WHITE); TextView title=text("车辆状态卡片编辑器",28,Color.rgb(20,20,20)); top.addView(title,new LinearLayout.LayoutParams(0,dp(68),1)); Button fonts=button("字体库"); fonts.setOnClickListener(v->startActivity(new Intent(this,FontLibraryActivity.class))); top.addView(fonts,lp(dp(150),dp(52))); root.addView(top,lp(-1,dp(68))); status=text(previewGeometryText()+"　点击元素选择；拖动移动；右下角拖动缩放。",16,Color.DKGRAY); status.setPadding(dp(18),0,dp(18),0); root.addView(status,lp(-1,dp(46))); LinearLayout actions=new LinearLayout(this); actions.setGravity(Gravity.CENTER); actions.setBackgroundColor(Color.WHITE); addAction(actions,"添加数据",v->showAddData()); addAction(actions,"添加文字",v->addText()); addAction(actions,"编辑元素",v->editSelected()); addAction(actions,"删除元素",v->{if(!editor.deleteSelected())toast("请先选择元素");} ); addAction(actions,"恢复默认",v->new NightAlertDialogBuilder(this).setTitle("恢复默认排版").setMessage("将删除当前自定义排版。").setNegativeButton("取消",null).setPositiveButton("恢复",(d,w)->editor.reset()).show()); addAction(actions,"保存",v->{editor.save();toast("车辆状态卡片排版已保存");finish();}); addAction(actions,"返回",v->finish()); root.addView(actions,lp(-1,dp(60))); FrameLayout holder=new FrameLayout(this); holder.setPadding(dp(16),dp(12),dp(16),dp(16)); editor=new EditorView(); holder.addView(editor,new FrameLayout.LayoutParams(-1,-1)); root.addView(holder,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); }
    /**
     * labels and keys are parallel arrays. The tapped index selects both the display label and the
     * data key.
     */
    private void showAddData(){ String[] labels=new String[]{"车速","发动机转速","剩余续航","剩余燃油量","剩余电量（新能源）","电池电压","冷却液温度","总里程"}; String[] keys=new String[]{"speed","rpm","range","fuel","battery","voltage","coolant","mileage"}; new NightAlertDialogBuilder(this).setTitle("选择车辆参数").setItems(labels,(d,which)->showDisplayType(keys[which],labels[which])).show(); }
    /**
     * The choice index maps as 0 to value, 1 to progress and 2 to gauge. New elements are
     * staggered by element count modulo 5. With 7 elements, 7%5=2 puts the element at
     * x=y=0.08+0.12=0.20. Sizes are card fractions: gauge 0.30×0.46, progress 0.34×0.20, value
     * 0.34×0.28.
     */
    private void showDisplayType(String key,String label){ String[] types={"数值","进度条","仪表盘"}; new NightAlertDialogBuilder(this).setTitle(label+"的显示形式").setItems(types,(d,which)->{ VehicleCardLayoutConfig.Element e=new VehicleCardLayoutConfig.Element(); e.dataKey=key; e.label=label; defaultsForKey(e,key); e.type=which==1?"progress":(which==2?"gauge":"value"); e.x=0.08f+(editor.config.elements.size()%5)*0.06f; e.y=0.08f+(editor.config.elements.size()%5)*0.06f; e.w=which==2?0.30f:0.34f; e.h=which==2?0.46f:(which==1?0.20f:0.28f); editor.add(e); }).show(); }
    /**
     * Keys without a branch, such as fuel and battery, fall to the percentage default of 0 to 100.
     */
    private void defaultsForKey(VehicleCardLayoutConfig.Element e,String key){ if("speed".equals(key)){e.unit="km/h";e.min=0;e.max=240;} else if("rpm".equals(key)){e.unit="rpm";e.min=0;e.max=8000;} else if("range".equals(key)){e.unit="km";e.min=0;e.max=1000;} else if("voltage".equals(key)){e.unit="V";e.min=0;e.max=20;} else if("coolant".equals(key)){e.unit="°C";e.min=-40;e.max=160;} else if("mileage".equals(key)){e.unit="km";e.min=0;e.max=999999;} else {e.unit="%";e.min=0;e.max=100;} }
    /**
     * add() selects the new element, so editSelected opens straight onto the text just added.
     */
    private void addText(){ VehicleCardLayoutConfig.Element e=new VehicleCardLayoutConfig.Element(); e.type="text"; e.text="自定义文字"; e.x=0.10f; e.y=0.10f; e.w=0.32f; e.h=0.16f; e.textSize=26; editor.add(e); editSelected(); }
    /**
     * Fields are shown by type. Unit appears for non-text elements; min and max appear only for
     * progress and gauge. min and max are still parsed on save, from their unchanged initial text.
     * Unparseable input keeps the previous value. If max is not above min, max becomes min+1; for
     * example, min 50 and max 20 gives max 51.
     */
    private void editSelected(){ VehicleCardLayoutConfig.Element e=editor.selected(); if(e==null){toast("请先选择元素");return;} ScrollView scroll=new ScrollView(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(24),dp(8),dp(24),dp(8)); scroll.addView(box); EditText main=edit("text".equals(e.type)?"文字内容":"标题","text".equals(e.type)?e.text:e.label,InputType.TYPE_CLASS_TEXT); box.addView(main); EditText unit=edit("单位",e.unit,InputType.TYPE_CLASS_TEXT); if(!"text".equals(e.type))box.addView(unit); EditText min=edit("最小值",String.valueOf(e.min),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED); EditText max=edit("最大值",String.valueOf(e.max),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED); if("progress".equals(e.type)||"gauge".equals(e.type)){box.addView(min);box.addView(max);} EditText size=edit("文字大小",String.valueOf(e.textSize),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); box.addView(size); Button font=button("字体："+FontLibraryManager.getName(this,e.fontId)); font.setOnClickListener(v->showFontPicker(e,font)); box.addView(font,lp(-1,dp(62))); new NightAlertDialogBuilder(this).setTitle("编辑元素").setView(scroll).setNegativeButton("取消",null).setPositiveButton("保存",(d,w)->{ if("text".equals(e.type))e.text=main.getText().toString(); else{e.label=main.getText().toString(); e.unit=unit.getText().toString();} e.textSize=parse(size,e.textSize); e.min=parse(min,e.min); e.max=parse(max,e.max); if(e.max<=e.min)e.max=e.min+1; editor.invalidate(); }).show(); }
    /**
     * Entry 0 is the system font and stores an empty fontId. Later entries are shifted by one
     * against the loaded font list.
     */
    private void showFontPicker(VehicleCardLayoutConfig.Element e,Button button){ List<FontLibraryManager.FontItem> fonts=FontLibraryManager.load(this); String[] names=new String[fonts.size()+1]; names[0]="系统默认字体"; for(int i=0;i<fonts.size();i++)names[i+1]=fonts.get(i).name; new NightAlertDialogBuilder(this).setTitle("选择字体").setItems(names,(d,which)->{ e.fontId=which==0?"":fonts.get(which-1).id; button.setText("字体："+FontLibraryManager.getName(this,e.fontId)); editor.invalidate(); }).show(); }
    private EditText edit(String hint,String value,int type){ EditText e=new EditText(this); e.setHint(hint); e.setText(value); e.setInputType(type); e.setSingleLine(true); e.setTextSize(19); e.setPadding(dp(16),0,dp(16),0); LinearLayout.LayoutParams lp=lp(-1,dp(66)); lp.setMargins(0,dp(5),0,dp(5)); e.setLayoutParams(lp); return e; }
    /**
     * Empty or non-numeric text returns the caller's current value instead of failing.
     */
    private float parse(EditText e,float def){ try{return Float.parseFloat(e.getText().toString().trim());}catch(Throwable ignored){return def;} }
    private void addAction(LinearLayout row,String s,View.OnClickListener l){ Button b=button(s); b.setOnClickListener(l); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(52),1); p.setMargins(dp(2),0,dp(2),0); row.addView(b,p); }
    private TextView text(String s,int size,int color){ TextView v=new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(color); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private Button button(String s){ Button b=new Button(this); b.setText(s); b.setTextSize(15); b.setAllCaps(false); b.setSingleLine(true); return b; }
    /**
     * dp converts density-independent units to rounded pixels; at density 2, dp(18) is 36.
     */
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w,h);} private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();} private void keepFullscreen(){SettingsSystemBars.apply(this);}

    private final class EditorView extends View {
        /**
         * selected is -1 when nothing is selected. mode is 0 when idle, 1 while moving and 2 while
         * resizing. start and downX/downY record the element rect and touch point at ACTION_DOWN,
         * in design units. NaN guides mean no snap line is drawn.
         */
        VehicleCardLayoutConfig.Config config=VehicleCardLayoutConfig.load(VehicleCardEditorActivity.this,cardId).copy(); int selected=-1; int mode=0; Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); RectF start; float downX,downY; float guideX=Float.NaN,guideY=Float.NaN;
        /**
         * viewScale fits the design card inside the view while keeping its aspect, and returns 1
         * before layout. For a 1200×500 view and a 1000×520 card, the scale is min(1.2,
         * 0.9615)=0.9615. offsetX is then (1200−961.5)/2 ≈ 119, and offsetY is 0.
         */
        EditorView(){super(VehicleCardEditorActivity.this);setFocusable(true);} private float designW(){return Math.max(1f,previewCardWidth);} private float designH(){return Math.max(1f,previewCardHeight);} private float viewScale(){ if(getWidth()<=0||getHeight()<=0)return 1f; return Math.min(getWidth()/designW(),getHeight()/designH()); } private float offsetX(){return (getWidth()-designW()*viewScale())/2f;} private float offsetY(){return (getHeight()-designH()*viewScale())/2f;}
        /**
         * A newly added element becomes the selection at the end of the list.
         */
        void add(VehicleCardLayoutConfig.Element e){config.elements.add(e);selected=config.elements.size()-1;invalidate();updateStatus();}
        VehicleCardLayoutConfig.Element selected(){return selected>=0&&selected<config.elements.size()?config.elements.get(selected):null;}
        /**
         * The index is validated first, so a stale or -1 selection returns false without touching
         * the list.
         */
        boolean deleteSelected(){if(selectedIndex()<0)return false;config.elements.remove(selected);selected=-1;invalidate();updateStatus();return true;}
        /**
         * The defaults replace the working config only; the stored layout changes when save() is
         * called.
         */
        void reset(){config=VehicleCardLayoutConfig.defaults();selected=-1;invalidate();updateStatus();}
        void save(){VehicleCardLayoutConfig.save(VehicleCardEditorActivity.this,cardId,config);}
        private int selectedIndex(){return selected>=0&&selected<config.elements.size()?selected:-1;}
        /**
         * After translate and scale, everything is drawn in design units. Drawing runs in layers:
         * the card surface with the resolved alpha, the renderer with demo data, outlines, then
         * guides. The selected outline is blue with a filled resize square; others are faint
         * white. For a 520-unit short side, stroke is max(1.2, 3.12)=3.12 and the handle is max(5,
         * 18.2)=18.2.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); float scale=viewScale(); c.save(); c.translate(offsetX(),offsetY()); c.scale(scale,scale); RectF card=new RectF(0,0,designW(),designH()); int surface=LauncherThemePalette.cardSurfaceColor(VehicleCardEditorActivity.this); p.setStyle(Paint.Style.FILL); p.setColor(surface); p.setAlpha(previewCardSurfaceAlpha); c.drawRoundRect(card,18,18,p); p.setAlpha(255); VehicleDataProvider.Snapshot sample=VehicleDataProvider.Snapshot.demo(); boolean night=NightModeHelper.isNightMode(VehicleCardEditorActivity.this); VehicleCardRenderer.draw(VehicleCardEditorActivity.this,c,card,sample,config,night,Color.rgb(57,197,187)); float unit=Math.max(1f,Math.min(designW(),designH())); float stroke=Math.max(1.2f,unit*0.006f); float handle=Math.max(5f,unit*0.035f); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke); for(int i=0;i<config.elements.size();i++){ RectF r=rect(config.elements.get(i)); p.setColor(i==selected?Color.rgb(64,150,255):Color.argb(80,255,255,255)); c.drawRect(r,p); if(i==selected){p.setStyle(Paint.Style.FILL); c.drawRect(r.right-handle,r.bottom-handle,r.right,r.bottom,p); p.setStyle(Paint.Style.STROKE);} } if(!Float.isNaN(guideX)){p.setColor(Color.MAGENTA);p.setStrokeWidth(Math.max(1f,stroke*0.7f));c.drawLine(guideX,0,guideX,designH(),p);} if(!Float.isNaN(guideY)){p.setColor(Color.MAGENTA);p.setStrokeWidth(Math.max(1f,stroke*0.7f));c.drawLine(0,guideY,designW(),guideY,p);} p.setStyle(Paint.Style.FILL); c.restore(); }
        /**
         * Fractions become design units. For example, x=0.1 and w=0.34 on a 1000-wide card span
         * 100 to 440.
         */
        RectF rect(VehicleCardLayoutConfig.Element e){return new RectF(e.x*designW(),e.y*designH(),(e.x+e.w)*designW(),(e.y+e.h)*designH());}
        // Touch coordinates are mapped into card design space; a press near the bottom-right corner resizes, elsewhere it moves.
        @Override public boolean onTouchEvent(MotionEvent ev){ float scale=viewScale(); float x=(ev.getX()-offsetX())/Math.max(0.001f,scale); float y=(ev.getY()-offsetY())/Math.max(0.001f,scale); float unit=Math.max(1f,Math.min(designW(),designH())); float resizeSlop=Math.max(12f,unit*0.07f); if(ev.getAction()==MotionEvent.ACTION_DOWN){selected=-1;for(int i=config.elements.size()-1;i>=0;i--){RectF r=rect(config.elements.get(i));if(r.contains(x,y)){selected=i;mode=(x>r.right-resizeSlop&&y>r.bottom-resizeSlop)?2:1;start=new RectF(r);downX=x;downY=y;break;}}invalidate();updateStatus();return true;}
            // ACTION_DOWN picks the topmost element, searching from the end of the list. A press
            // within the resize slop of its bottom-right corner starts resizing; on a 520-unit
            // short side the slop is 36.4. Each move rebuilds the rect from start plus the total
            // delta since down, so errors do not accumulate. Resizing clamps the right and bottom
            // edges to the card and to minimum sizes; on a 1000×520 card these are 80 and 49.92.
            // Moving pushes the rect back inside the card. After snapping, the result is stored
            // back as fractions.
            if(ev.getAction()==MotionEvent.ACTION_MOVE&&selectedIndex()!=-1){VehicleCardLayoutConfig.Element e=selected();float dx=x-downX,dy=y-downY;RectF t=new RectF(start);if(mode==2){float minW=Math.max(12f,designW()*0.08f),minH=Math.max(8f,designH()*0.096f);t.right=Math.max(t.left+minW,Math.min(designW(),t.right+dx));t.bottom=Math.max(t.top+minH,Math.min(designH(),t.bottom+dy));}else{t.offset(dx,dy);if(t.left<0)t.offset(-t.left,0);if(t.top<0)t.offset(0,-t.top);if(t.right>designW())t.offset(designW()-t.right,0);if(t.bottom>designH())t.offset(0,designH()-t.bottom);}snap(t,selected);e.x=t.left/designW();e.y=t.top/designH();e.w=t.width()/designW();e.h=t.height()/designH();invalidate();return true;}
            // Up or cancel ends the gesture and clears the guides. Every other event is also
            // consumed, so the view keeps receiving the whole gesture.
            if(ev.getAction()==MotionEvent.ACTION_UP||ev.getAction()==MotionEvent.ACTION_CANCEL){mode=0;guideX=guideY=Float.NaN;invalidate();return true;}return true; }
        // Snaps the rect's edges and center to the card's edges/center and to the other elements, recording the guide lines hit.
        private void snap(RectF t,int ignore){guideX=guideY=Float.NaN;float threshold=Math.max(3f,Math.min(designW(),designH())*0.020f);float[] xs={0,designW()/2f,designW()},ys={0,designH()/2f,designH()};for(float x:xs)for(float q:new float[]{t.left,t.centerX(),t.right}){if(Math.abs(q-x)<threshold){t.offset(x-q,0);guideX=x;}}for(float y:ys)for(float q:new float[]{t.top,t.centerY(),t.bottom}){if(Math.abs(q-y)<threshold){t.offset(0,y-q);guideY=y;}}for(int i=0;i<config.elements.size();i++)if(i!=ignore){RectF r=rect(config.elements.get(i));float[] tx={t.left,t.centerX(),t.right};for(float q:tx)for(float x:new float[]{r.left,r.centerX(),r.right})if(Math.abs(q-x)<threshold){t.offset(x-q,0);guideX=x;}float[] ty={t.top,t.centerY(),t.bottom};for(float q:ty)for(float y:new float[]{r.top,r.centerY(),r.bottom})if(Math.abs(q-y)<threshold){t.offset(0,y-q);guideY=y;}}}
        /**
         * The status line always starts with the card geometry. It then adds either usage hints or
         * the selected element's text or label and its type.
         */
        private void updateStatus(){ VehicleCardLayoutConfig.Element e=selected(); String base=previewGeometryText(); status.setText(e==null?base+"　点击元素选择；拖动移动；右下角拖动缩放；支持自动吸附。":base+"　已选择："+("text".equals(e.type)?e.text:e.label)+"　类型："+e.type); }
    }
}
