package unnamed;

/**
 * Page of state 52; GameCenter writes the text of input modes 3 and 6 into its fields. No line opens
 * it.
 */
public final class ProfileEditScreen extends BaseScreen {
   /**
    * The text stays null, and paint draws nothing, until GameCenter sets it.
    */
   public TextLabel nickField = new TextLabel();
   public TextLabel bioField = new TextLabel();
}
