package unnamed;

/**
 * Page of state 111. No line opens it, and nothing tells its content.
 */
public final class PageType111 extends BaseScreen {
}
