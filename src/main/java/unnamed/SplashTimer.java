/*
 * When activated with action 1 it sets GameCenter's next state; any other action sleeps 600
 * milliseconds.
 */
package unnamed;

final class SplashTimer extends CommandBase {
   public final void onActivate() {
	   if(this.action == 1){
		   GameCenter.instance.nextState = 3;
	   }
	   else{
		   try {
			      Thread.sleep(600L);
		   } catch (InterruptedException e) {
			      e.printStackTrace();
		   }
	   }
   }
}
