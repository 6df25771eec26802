/**
 * Runs GameCanvas.initialize on a separate thread, building menus and game sizes after
 * construction.
 */
final class LoadingTask
implements Runnable {
        
        private GameCanvas canvas;
    
        LoadingTask(GameCanvas canvas) {
                this.canvas=canvas;
        }
    
        public final void run() {
                GameCanvas.initialize(this.canvas);
        }
}
