package unnamed;

/**
 * Receives the commands of lists, buttons and the text input (source, index or input mode).
 */
public interface ActionListener {
   /**
    * A Button reports id 0. BaseScreen's own handler ignores every command.
    */
   void handleCommand(Object source, int id);
}
