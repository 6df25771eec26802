/*
 * Holds one square obstacle that the game scrolls across the screen; draw paints it red.
 */
import javax.microedition.lcdui.Graphics;

public final class Bubble {
        
        public int x;
        private int baseY;
        public int size;
        
        public Bubble(int x, int baseY, int size) {
                this.x=x;
                this.baseY=baseY;
                this.size=size;
        }
    
        public final void draw(Graphics g) {
                g.setColor(0xff0000);
                // Its top moves up to size pixels around baseY as the sine of x, read as radians,
                // changes.
                g.fillRect(x, (int)(baseY+size*Math.sin(x)), size, size);
        }
    
}
