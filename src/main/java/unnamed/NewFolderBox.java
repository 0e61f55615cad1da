/*
 * Text box for entering a new folder name, limited to 32 characters of any input, with OK and
 * cancel commands that go to the caller's listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A TextBox for getting a directory name
 */
public final class NewFolderBox extends TextBox
{
        /**
         * Static, so a listener can identify these commands by reference without holding the box.
         */
        public static Command okCommand = new Command("ОК", Command.OK, 1);
        public static Command cancelCommand = new Command("Отмена", Command.BACK, 2);


        public NewFolderBox(CommandListener commandListener)
        {
                super("Новая папка", "", 32, TextField.ANY);
                this.addCommand(okCommand);
                this.addCommand(cancelCommand);
                this.setCommandListener(commandListener);
        }

}
