/*
 * Runs a small side-scrolling jump game on a full-screen canvas, drawing each frame into a
 * landscape-shaped off-screen buffer that is rotated for portrait screens. The constructor starts
 * two threads: run, the render loop that clears the buffer, draws the current state and its items,
 * steps the game and repaints; and a LoadingTask that calls initialize to build menus and game
 * sizes. Key and pointer callbacks write selection, pointer and jump fields read by the loop.
 * activateSelected moves between states through setState, which swaps in each state's items, and
 * started keeps menus unused until initialize finishes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas
extends Canvas
implements Runnable {
    
    /**
     * Fields are set before the threads start: setState(STATE_LOAD) gives items the empty array so
     * the render loop can iterate it, and initialize reads the buffer and font on the loading
     * thread.
     */
    public GameCanvas(IGMIDlet midlet) {
            setFullScreenMode(true);
            this.midlet=midlet;
            this.width=getWidth();
            this.height=getHeight();
            // -1 marks no pointer down; at that value the rectangle test in MenuItem fails for
            // items placed at positive x.
            this.pointerY=this.pointerX=-1;
            // The buffer is always landscape-shaped: a 240 by 320 screen gives a 320 by 240
            // buffer, which paint rotates for portrait.
            this.buffer=Image.createImage(Math.max(width,height),Math.min(width,height));
            this.bufferGraphics=this.buffer.getGraphics();
            this.font=this.bufferGraphics.getFont();
            this.emptyItems=new MenuItem[]{};
            this.setState(STATE_LOAD);
            new Thread(this,"Innovation").start();
            new Thread(new LoadingTask(this),"Loading").start();
    }
    
    /**
     * Only the stored size changes; the buffer keeps its shape, and the new values feed the
     * orientation checks in paint, key handling and pointer mapping.
     */
    public final void sizeChanged(int w, int h) {
            this.width=w;
            this.height=h;
    }
        
    /**
     * Render loop for the life of the canvas, pausing 10 ms after each frame; it reads state and
     * fields that the event thread and the loading thread also write.
     */
    public final void run() {
            while(true) {
                    this.bufferGraphics.setColor(0x000000);
                    this.bufferGraphics.fillRect(0,0,this.buffer.getWidth(),this.buffer.getHeight());
                    switch(this.state) {
                            case STATE_LOAD:
                                    String[] loadingStr={"Loading.","Loading..","Loading...",};
                                    // lastFrameTime starts at 0, so the first frame advances
                                    // loadingStep from -1 to 0; after that it advances once per
                                    // 200 ms and wraps from 3 back to 0, cycling the three
                                    // strings.
                                    if(System.currentTimeMillis()-this.lastFrameTime>200) {
                                            this.loadingStep++;
                                            this.lastFrameTime=System.currentTimeMillis();
                                    }
                                    if(this.loadingStep>2) this.loadingStep=0;
                                    this.bufferGraphics.setColor(0xffffff);
                                    this.bufferGraphics.drawString(loadingStr[this.loadingStep],5,this.buffer.getHeight()-(this.font.getHeight()+5),Graphics.LEFT|Graphics.TOP);
                                    break;
                            case STATE_MENU:
                                    this.bufferGraphics.setColor(0xffffff);
                                    this.bufferGraphics.drawString("Its game menu, rly!",5,5,Graphics.LEFT|Graphics.TOP);
                                    break;
                            case STATE_GAME:
                                    this.bufferGraphics.setColor(0xffffff);
                                    // Ground line two cells above the bottom of the buffer.
                                    this.bufferGraphics.drawLine(0,this.buffer.getHeight()-(this.cellSize<<1),this.buffer.getWidth(),this.buffer.getHeight()-(this.cellSize<<1));
                                    this.bufferGraphics.drawString("Result "+this.score,5,5,Graphics.LEFT|Graphics.TOP);
                                    this.bufferGraphics.setColor(0x00ff00);
                                    // Player block, centred horizontally, at the height the
                                    // previous update computed.
                                    this.bufferGraphics.fillRect(this.buffer.getWidth()/2-this.cellSize/2,this.blockY,this.cellSize,this.cellSize);
                                    // Four bubbles are drawn by index, matching the four built in
                                    // initialize.
                                    this.bubbles[0].draw(this.bufferGraphics);
                                    this.bubbles[1].draw(this.bufferGraphics);
                                    this.bubbles[2].draw(this.bufferGraphics);
                                    this.bubbles[3].draw(this.bufferGraphics);
                                    // Game logic advances once per drawn frame, so its pace
                                    // follows the frame rate.
                                    this.update();
                                    break;
                            case STATE_ABOUT:
                                    this.bufferGraphics.setColor(0xffffff);
                                    this.bufferGraphics.drawString("Innovation Game",5,5,Graphics.LEFT|Graphics.TOP);
                                    this.bufferGraphics.drawString("(c) dev@example",5,8+this.font.getHeight(),Graphics.LEFT|Graphics.TOP);
                                    break;
                            case STATE_CONFIRM:
                                    this.bufferGraphics.setColor(0xffffff);
                                    this.bufferGraphics.drawString("Nooooo...",5,5,Graphics.LEFT|Graphics.TOP);
                                    break;
                            case STATE_GAME_PAUSED:
                                    this.bufferGraphics.setColor(0xffffff);
                                    this.bufferGraphics.drawString("Pause xD",5,5,Graphics.LEFT|Graphics.TOP);
                                    break;
                    }
                    // Items are hit-tested every frame so their selected flag follows the keyboard
                    // selection and the pointer; in landscape the pointer is used as is, in
                    // portrait it maps to buffer coordinates as (pointerY, width - pointerX), so
                    // (40,100) on a 240-wide screen becomes (100,200).
                    if(this.started) {
                            MenuItem[] items=this.items;
                            for(int i=0;i<items.length;i++) {
                                    items[i].hitTest(this.selection,this.width>this.height?this.pointerX:this.pointerY,this.width>this.height?this.pointerY:this.width-this.pointerX);
                                    items[i].draw(this.bufferGraphics);
                            }
                    }
                    this.repaint();
                    System.gc();
                    try{Thread.sleep(10);}catch(Exception x){}
            }
    }
    
        /**
         * State codes only need to be distinct; they key the switches in run, setState,
         * activateSelected and keyPressed.
         */
        private static final int STATE_LOAD=0;
        private static final int STATE_MENU=1;
        private static final int STATE_GAME=2;
        private static final int STATE_ABOUT=3;
        private static final int STATE_CONFIRM=4;
        private static final int STATE_GAME_PAUSED=7;
    
        /**
         * Records the state being left for the confirm screen's No choice, resets selection to the
         * first item and swaps in the state's items; in game and about inputEnabled is false, so
         * keys cannot move selection off item 0.
         */
        private void setState(int newState) {
                                                this.previousState=this.state;
                        this.state=newState;
                        this.selection=0;
                        this.inputEnabled=true;
                        switch(this.state) {
                                case STATE_LOAD:
                                        this.loadingStep=-1;
                                        this.items=this.emptyItems;
                                        break;
                                case STATE_MENU:
                                        this.items=this.menuItems;
                                        break;
                                case STATE_GAME:
                                        this.inputEnabled=false;
                                        this.items=this.pauseItems;
                                        break;
                                case STATE_ABOUT:
                                        this.inputEnabled=false;
                                        this.items=this.helpItems;
                                        break;
                                case STATE_CONFIRM:
                                        this.items=this.confirmItems;
                                        break;
                                case STATE_GAME_PAUSED:
                                        this.items=this.pausedItems;
                                        break;
                        }
    }
    
    /**
     * Finds the first current item whose hitTest passes, by selection matching its id or the
     * pointer lying in its rectangle, and treats its array index as the choice; nothing happens
     * before initialize or when no item is hit.
     */
    private void activateSelected() {
            if(!this.started) return;
            int target=0;
            boolean hitTest=false;
            // Since setState leaves selection at 0 and item ids equal indexes, a key press in game
            // or about always hits item 0 unless a pointer press has set selection to -1.
            for(;target<this.items.length;target++) {
                    if(this.items[target].hitTest(this.selection,this.width>this.height?this.pointerX:this.pointerY,this.width>this.height?this.pointerY:this.width-this.pointerX)) {
                            hitTest=true;
                            break;
                    }
            }
            if(!hitTest) return;
            switch(this.state) {
                    case STATE_MENU:
                            switch(target) {
                                    case 0:
                                            // Score and progress reset before play starts; bubble
                                            // positions and jump fields carry over.
                                            this.resetResult();
                                            this.setState(STATE_GAME);
                                            break;
                                    case 1:
                                            this.setState(STATE_ABOUT);
                                            break;
                                    case 2:
                                            this.setState(STATE_CONFIRM);
                                            break;
                            }
                            break;
                    case STATE_GAME:
                            switch(target) {
                                    case 0:
                                            this.setState(STATE_GAME_PAUSED);
                                            break;
                            }
                            break;
                    case STATE_CONFIRM:
                            switch(target) {
                                    case 0:
                                            this.midlet.notifyDestroyed();
                                            break;
                                    case 1:
                                            // previousState is the screen shown before this
                                            // confirm screen, so No returns to pause when Exit was
                                            // chosen there, and to the menu otherwise.
                                            if(this.previousState==STATE_GAME_PAUSED) {
                                                    this.setState(STATE_GAME_PAUSED);
                                            }
                                            else {
                                                    this.setState(STATE_MENU);
                                            }
                                            break;
                            }
                            break;
                    case STATE_ABOUT:
                            this.setState(STATE_MENU);
                            break;
                    case STATE_GAME_PAUSED:
                            switch(target) {
                                    case 0:
                                            this.setState(STATE_GAME);
                                            break;
                                    case 1:
                                            this.resetResult();
                                            this.setState(STATE_GAME);
                                            break;
                                    case 2:
                                            this.setState(STATE_MENU);
                                            break;
                                    case 3:
                                            this.setState(STATE_CONFIRM);
                                            break;
                            }
                            break;
            }
    }
    
    /**
     * In portrait a rotated copy of the buffer is created on every paint; in landscape the buffer
     * is drawn directly.
     */
    public final void paint(Graphics g) {
            if(this.width<this.height) {
                    g.drawImage(Image.createImage(this.buffer,0,0,this.buffer.getWidth(),this.buffer.getHeight(),Sprite.TRANS_ROT90),0,0,Graphics.LEFT|Graphics.TOP);
            }
            else {
                    g.drawImage(this.buffer,0,0,Graphics.LEFT|Graphics.TOP);
            }
    }
    
    /**
     * Codes -1 and -2 move the selection only when width >= height, -3 and -4 only when height >=
     * width, and only while inputEnabled is true.
     */
    public final void keyPressed(int keyCode) {
            switch(keyCode) {
                    case -1:
                            if(this.width>=this.height&&this.inputEnabled) this.selection--;
                            break;
                    case -2:
                            if(this.width>=this.height&&this.inputEnabled) this.selection++;
                            break;
                    case -3:
                            if(this.height>=this.width&&this.inputEnabled) this.selection++;
                            break;
                    case -4:
                            if(this.height>=this.width&&this.inputEnabled) this.selection--;
                            break;
            }
            // Clamps to 0..items.length-1; with an empty items array, as while loading, selection
            // ends at -1.
            if(this.selection<0) this.selection=0;
            if(this.selection>=this.items.length-1) this.selection=this.items.length-1;
            System.out.println(keyCode);
            switch(this.state) {
                    case STATE_MENU:
                    case STATE_CONFIRM:
                    case STATE_GAME_PAUSED:
                            if(keyCode==-5) this.activateSelected();
                            break;
                    case STATE_GAME:
                            if(keyCode==-7) this.activateSelected();
                            // During play any key other than -5 clears jumping, so the next update
                            // drops the block back to the baseline.
                            if(keyCode==-5) this.jumping=true; else this.jumping=false;
                            break;
                    case STATE_ABOUT:
                            // About accepts three codes; any of them reaches item 0 and returns to
                            // the menu.
                            if(keyCode==-7||keyCode==-6||keyCode==-5) this.activateSelected();
                            break;
            }
    }
    
    public final void keyReleased(int keyCode) {
    }
    
    public final void keyRepeated(int keyCode) {
            // Any held key restarts a jump only when grounded or at most 2 units into a jump,
            // since jumpDistance is 0 while not jumping.
            if(this.jumpDistance<=2) this.jumping=true;
    }
    
    public final void pointerPressed(int x, int y) {
            // A press starts a jump and sets selection to -1, so no item id matches and activation
            // depends only on the pointer position.
            this.jumping=true;
            this.selection=-1;
            this.pointerX=x;
            this.pointerY=y;
    }
    
    public final void pointerDragged(int x, int y) {
            this.jumping=true;
            this.pointerX=x;
            this.pointerY=y;
    }
    
    public final void pointerReleased(int x, int y) {
            // Activation uses the last pressed or dragged position before it is cleared.
            this.activateSelected();
            this.pointerX=-1;
            this.pointerY=-1;
    }
    
    private Image buffer;
        private IGMIDlet midlet;
        private Graphics bufferGraphics;
        private Font font;
        private int state;
        /**
         * state holds one of the STATE_ constants; previousState is only read when leaving the
         * confirm screen.
         */
        private int previousState;
        /**
         * Set true by initialize once every item array exists; run and activateSelected skip items
         * until then.
         */
        private boolean started=false;
        
        /**
         * Canvas size, not buffer size; compared to choose the orientation.
         */
        private int width;
        private int height;
        
        /**
         * Last pointer position in screen coordinates, -1 when no pointer is down.
         */
        private int pointerX;
        private int pointerY;
        /**
         * Compared with each item's id in hitTest; 0 after setState, -1 after a pointer press.
         */
        private int selection;
        /**
         * Items of the current state, one of the arrays below, chosen by setState.
         */
        private MenuItem[] items;
        private MenuItem[] menuItems;
        private MenuItem[] pauseItems;
        private MenuItem[] helpItems;
        private MenuItem[] confirmItems;
        private MenuItem[] pausedItems;
        private MenuItem[] emptyItems;
        /**
         * When false, keys do not move the selection.
         */
        private boolean inputEnabled;
        
        /**
         * Written by the input callbacks and read by update; while true, update moves the block
         * along the jump curve.
         */
        private boolean jumping;
    
    /**
     * -1 so the first timed step in run lands on index 0.
     */
    private int loadingStep=-1;
    private long lastFrameTime=0;
    
    /**
     * Unit for block, bubbles, speed and jump height: buffer height / 18, so 13 for a
     * 240-pixel-high buffer.
     */
    private int cellSize;
    /**
     * jumpStart is the progress value when the jump began; jumpDistance is progress since then, 0
     * while grounded.
     */
    private int jumpStart=0, jumpDistance=0;
    private int score, progress;
        /**
         * blockY is the block's top edge; baseline is its resting value, three cells above the
         * buffer bottom.
         */
        private int blockY, baseline;
    
        private Bubble[] bubbles;
    
    /**
     * One game step: with cellSize 13, progress grows by 4 per frame, so score, progress/13, first
     * reaches 1 on the fourth frame at 16.
     */
    private void update() {
            this.progress+=(this.cellSize/3);
            this.score=(this.progress/this.cellSize);
            if(this.jumping) {
                    this.jumpDistance=this.progress-this.jumpStart;
                    // Height is 3 cells times the cosine of jumpDistance, read as radians,
                    // measured up from the baseline.
                    this.blockY=(int)(this.baseline-this.cellSize*3*Math.cos(this.jumpDistance));
                    // Taking the absolute value keeps blockY from going negative when the curve
                    // would rise above the buffer top.
                    this.blockY=this.blockY<0?-this.blockY:this.blockY;
                    // The jump ends after six cells of progress or when the curve falls below the
                    // baseline.
                    if(this.jumpDistance>this.cellSize*6||this.blockY>this.baseline) this.jumping=false;
            }
            else {
                    // While grounded, jumpStart follows progress, so the next jump starts one step
                    // in.
                    this.blockY=this.baseline;
                    this.jumpStart=this.progress;
                    this.jumpDistance=0;
            }
            for(int i=0;i<this.bubbles.length;i++) {
                    // Bubbles scroll left at the rate progress grows; once fully past the left
                    // edge a bubble reappears at the buffer's right edge.
                    this.bubbles[i].x-=this.cellSize/3;
                    if(this.bubbles[i].x<-this.bubbles[i].size) this.bubbles[i].x=this.buffer.getWidth();
            }
    }
    
        /**
         * Only score, progress and block height reset.
         */
        private void resetResult() {
                this.score=0;
                this.progress=0;
                this.blockY=this.baseline;
        }
    
        /**
         * Runs on the loading thread. Items stack upward from the buffer bottom in rows of font
         * height + 3: with font height 16 and buffer height 240, Exit sits at 221, About at 202
         * and Game at 183. Each item's id equals its array index, which activateSelected uses as
         * the choice.
         */
        static void initialize(GameCanvas c) {
                c.inputEnabled=true;
                c.menuItems=new MenuItem[]{
                        new MenuItem("Game",5,c.buffer.getHeight()-(c.font.getHeight()*3+9),c.font.getHeight(),c.font.stringWidth("Game"),0),
                        new MenuItem("About",5,c.buffer.getHeight()-((c.font.getHeight()<<1)+6),c.font.getHeight(),c.font.stringWidth("About"),1),
                        new MenuItem("Exit",5,c.buffer.getHeight()-(c.font.getHeight()+3),c.font.getHeight(),c.font.stringWidth("Exit"),2),
                };
                c.confirmItems=new MenuItem[]{
                        new MenuItem("Yes",5,c.buffer.getHeight()-(c.font.getHeight()*3+9),c.font.getHeight(),c.font.stringWidth("Yes"),0),
                        new MenuItem("No, thanks)",5,c.buffer.getHeight()-((c.font.getHeight()<<1)+6),c.font.getHeight(),c.font.stringWidth("No, thanks)"),1),
                };
                // Pause sits near the top right, placed by canvas width rather than buffer width.
                c.pauseItems=new MenuItem[]{
                        new MenuItem("Pause",c.width-(c.font.stringWidth("Pause")+20),5,c.font.getHeight(),c.font.stringWidth("Pause"),0),
                };
                c.pausedItems=new MenuItem[]{
                        new MenuItem("Continue",5,c.buffer.getHeight()-((c.font.getHeight()<<2)+12),c.font.getHeight(),c.font.stringWidth("Continue"),0),
                        new MenuItem("Restart",5,c.buffer.getHeight()-(c.font.getHeight()*3+9),c.font.getHeight(),c.font.stringWidth("Restart"),1),
                        new MenuItem("Menu",5,c.buffer.getHeight()-((c.font.getHeight()<<1)+6),c.font.getHeight(),c.font.stringWidth("Menu"),2),
                        new MenuItem("Exit",5,c.buffer.getHeight()-(c.font.getHeight()+3),c.font.getHeight(),c.font.stringWidth("Exit"),3),
                };
                c.helpItems=new MenuItem[]{
                        new MenuItem("Return",5,c.buffer.getHeight()-(c.font.getHeight()+3),c.font.getHeight(),c.font.stringWidth("Return"),0),
                };
                // Runs while baseline is still 0; the next statements then set cellSize, baseline
                // and blockY.
                c.resetResult();
                c.cellSize=c.buffer.getHeight()/18;
                c.blockY=c.baseline=c.buffer.getHeight()-(c.cellSize*3);
                // Bubbles start at the right edge and a quarter, a third and half a buffer width
                // beyond it, all three cells above the bottom.
                c.bubbles=new Bubble[]{
                    new Bubble(c.buffer.getWidth(),c.buffer.getHeight()-(c.cellSize*3),c.cellSize),
                    new Bubble(c.buffer.getWidth()+(c.buffer.getWidth()/4),c.buffer.getHeight()-(c.cellSize*3),c.cellSize),
                    new Bubble(c.buffer.getWidth()+(c.buffer.getWidth()/3),c.buffer.getHeight()-(c.cellSize*3),c.cellSize),
                    new Bubble(c.buffer.getWidth()+(c.buffer.getWidth()/2),c.buffer.getHeight()-(c.cellSize*3),c.cellSize),
                };
                // started is set only after every array exists, then the menu is shown.
                c.started=true;
                c.setState(GameCanvas.STATE_MENU);
        }
    
}
