package unnamed;

/**
 * Background load of the system-message tab: the latest batch on the first visit of the tab, or a
 * history page after "查看更多" and the pager. Rendering stays paused from startLoadMoreThread until
 * run ends.
 */
final class LoadMoreThread extends Thread {
   private MessageScreen screen;

   LoadMoreThread(MessageScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      MessageScreen.loadPageData(this.screen);
      this.screen.items.removeElement(this.screen.myMessages);
      this.screen.items.removeElement(this.screen.systemMessages);
      MessageScreen.rebuildSystemList(this.screen);
      this.screen.addItem(this.screen.systemMessages);
      this.screen.myMessages.active = false;
      // History pages are asked for from inside the list, which keeps the focus; the first visit
      // comes from the tab bar, which keeps it instead.
      if (MessageScreen.isShowingHistory(this.screen)) {
         this.screen.systemMessages.active = true;
         this.screen.systemMessages.reset();
      }

      GameCenter.resumeRendering();
   }
}
