/*
 * Creates the game canvas on the first start and shows it; later starts show the same canvas,
 * whose threads keep running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IGMIDlet extends MIDlet {
       
        private GameCanvas gameCanvas;
    
        public void startApp() {
                if(gameCanvas==null) gameCanvas=new GameCanvas(this);
                Display.getDisplay(this).setCurrent(gameCanvas);
        }
    
        public void pauseApp() {}
        
        public void destroyApp(boolean unconditional) {
        }
    
}
