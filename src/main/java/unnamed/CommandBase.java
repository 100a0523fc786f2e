package unnamed;

/**
 * Callback of a confirm dialog: the dialog stores the pressed button in action (1 = OK) and calls
 * onActivate.
 */
public abstract class CommandBase {
   /**
    * Set by the dialog before onActivate: 1 for OK, 0 for cancel.
    */
   public int action;

   public abstract void onActivate();
}
