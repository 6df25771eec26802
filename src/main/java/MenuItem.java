/*
 * Holds one text menu entry with a position and size, draws it red and shifted right when
 * selected, and decides selection either by id or by a point falling inside its rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
    
    /**
     * Item position
     * */
    private int x, y;
    private int height, width;
    
    /**
     * Is visible?
     * */
    private boolean visible;
    /**
     * Is active?
     * */
    private boolean active;
    /**
     * Is it selected?
     * */
    private boolean selected;
    
    /**
     * Item text
     * */
    private String label;
    
    /**
     * Index matched against the keyboard selection
     * */
    private int id;
    
    /**
     * Constructor
     * Create empty item
     * */
    public MenuItem() {
        // Empty item: id -2 matches no selection the canvas sets, and the item stays hidden.
        this("",0,0,1,1,-2);
        visible=false;
    }
        
    public MenuItem(String label, int x, int y, int height, int width, int id) {
        visible=active=true;
        selected=false;
        this.label=label;
        this.x=x;
        this.y=y;
        this.height=height;
        this.width=width;
        this.id=id;
    }
        
    public final void draw(Graphics g) {
        if(visible) {
            if(active) {
                int colorActive=0xff0000;
                int colorInactive=0xffffff;
                g.setColor(selected?colorActive:colorInactive);
                g.drawString(label,x+(selected?10:0),y,Graphics.LEFT|Graphics.TOP);
            }
        }
    }
    
    /**
     * Hit test
     * x and y of input point needed
     * */
    public final boolean hitTest(int id, int x, int y) {
        // Selected if id equals the given selection, otherwise only if the point lies inside the
        // rectangle, edges included; the result is kept for draw.
        selected=true;
        if(this.id!=id) {
            if(x<this.x||x>this.x+this.width||y<this.y||y>this.y+this.height) {
                selected=false;
            }
        }
        return selected;
    }
}
