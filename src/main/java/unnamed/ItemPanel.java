package unnamed;

/**
 * Vertical list of ItemCell rows.
 */
public class ItemPanel extends SelectableList {
   public ItemPanel() {
   }
}
