/*
 * Lists the server's settings as rows of name and state. On fire it flips the chosen setting
 * through the server, then rebuilds the list with the cursor kept on that row.
 */
package unnamed;

import java.util.Vector;

/**
 * Settings (state 8, menu "设置"): the player's settings from the server, each with its state
 * ("开启" for value 1, "关闭" otherwise); fire switches the selected one and saves it.
 */
public final class PageType8 extends BaseScreen {
   private Vector settings;
   private SelectableList rows;

   public PageType8() {
      this.title = "设置";
      this.layoutType = 2;
      this.settings = GameCenter.getSettingList();
      this.buildRows();
      this.rows.reset();
   }

   private void buildRows() {
      if (this.rows != null) {
         this.items.removeElement(this.rows);
      }

      this.rows = new ItemPanel();
      this.rows.setWidth(this.contentWidth);

      for (int i = 0; i < this.settings.size(); ++i) {
         ConfigInfo config = (ConfigInfo)this.settings.elementAt(i);
         ItemCell cell = new ItemCell();
         cell.width = this.rows.width;
         ListItem item = new ListItem();
         item.spacing = 5;
         item.marginY = 4;
         item.marginX = 6;
         item.font = UiTheme.normal;
         item.selectable = false;
         cell.setItem(item);
         item.addLabel(config.configName, 0);
         // Only the exact value "1" shows 开启; any other value, null included, shows 关闭.
         TextLabel state = new TextLabel(5876190, "1".equals(config.configValue) ? "开启" : "关闭", item.font);
         item.add(state);
         // Right-aligns the state inside the row.
         state.x = item.width - state.width - item.marginX;
         item.focusables.addElement(state);
         cell.setItem(item);
         this.rows.addItem(cell);
      }

      if (this.settings.size() == 0) {
         this.rows.addItem(ListLayouter.emptyItem(this.rows.width, (byte)(this.width / 40)));
      }

      this.rows.setBounds(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      this.addPanel(this.rows);
      this.rows.active = true;
   }

   public final void handleCommand(Object source, int index) {
      if (source != this.rows || this.rows.getSelected().action != 0) {
         return;
      }

      // Rows are added in settings order, so the selected index is also the setting's index.
      ConfigInfo config = (ConfigInfo)this.settings.elementAt(index);
      // Flips "1" to "0" and any other value to "1".
      String value = "1".equals(config.configValue) ? "0" : "1";
      // The local value changes only when the server call reports success; otherwise the page
      // stays as it was.
      if (GameCenter.updateUserSetting(config.configId, value)) {
         config.configValue = value;
         this.buildRows();
         // The rebuilt panel starts at row 0, so the cursor is moved back to the toggled row.
         this.rows.setSelected(index);
      }
   }
}
