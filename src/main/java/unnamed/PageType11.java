package unnamed;

/**
 * Page of state 11. No line opens it, and nothing tells its content.
 */
public final class PageType11 extends BaseScreen {
}
