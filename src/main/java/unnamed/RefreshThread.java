/*
 * Refetches the current personal message page on this thread rather than the caller's. It then
 * rebuilds the personal panel, gives it focus, and resumes the rendering that startRefreshThread
 * paused.
 */
package unnamed;

final class RefreshThread extends Thread {
   private MessageScreen screen;

   RefreshThread(MessageScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      // While messages is null, MessageScreen.removeMessage returns without doing anything.
      MessageScreen.messages = null;
      MessageScreen.reloadMessages();
      this.screen.items.removeElement(this.screen.myMessages);
      this.screen.items.removeElement(this.screen.systemMessages);
      this.screen.buildMyMessages();
      this.screen.addItem(this.screen.myMessages);
      if (this.screen.systemMessages != null) {
         this.screen.systemMessages.active = false;
      }

      this.screen.myMessages.active = true;
      this.screen.myMessages.reset();
      GameCenter.resumeRendering();
   }
}
