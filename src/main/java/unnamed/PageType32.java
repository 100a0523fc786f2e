package unnamed;

/**
 * Page of state 32. No line opens it, and nothing tells its content.
 */
public final class PageType32 extends BaseScreen {
}
