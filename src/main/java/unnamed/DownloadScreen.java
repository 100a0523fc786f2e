package unnamed;

/**
 * First page of startWithoutScene (state 100), shown while SecondPageThread logs in and builds the
 * recommended games; GameCenter gives it the soft keys 下载 and 返回游戏.
 */
public final class DownloadScreen extends BaseScreen {
   public DownloadScreen() {
      this.title = "逛逛";
      // Holds no items; only the title and soft keys show while the thread works.
      this.layoutType = 2;
   }
}
