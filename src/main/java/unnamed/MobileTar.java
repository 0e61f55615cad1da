/*
 * Drives a MIDlet that unpacks tar archives into a folder and packs chosen files from a folder
 * into a .thm or .tar archive. All screen changes go through the two commandAction methods, while
 * the file work runs on a background thread in run(). The UI thread and the worker share state
 * through fields: currentAction picks the worker's job (0 reads the archive, 3 extracts, 2 scans a
 * folder, 1 packs), and sourcePath, destinationPath and selectedFiles carry the user's choices
 * between them. Each job has two stages: a first worker fills the file selector and hands control
 * back, then the selector's next command switches currentAction to 3 or 1 and starts a second
 * worker. consumeFilePath and consumeFolderPath take chosen paths, and their set* helpers grow the
 * forms step by step until the start command appears.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MobileTar
 *
 * A simple utility program for SE phones for Tar archives manipulation
 */
public class MobileTar extends MIDlet
        implements CommandListener, ItemCommandListener, ItemStateListener, Runnable {

    /**
     * Static and set once in startApp. Every screen change goes through it, including the ones
     * made from the worker thread in run().
     */
    public static Display display;
    /**
     * Screen that startApp shows again on resume and that Cancel on the overwrite alert returns
     * to. Most navigation code updates it together with setCurrent.
     */
    private Displayable currentScreen;
    /**
     * Screen that was current when a FileBrowser was opened. resume() returns to it, whatever
     * argument it is given.
     */
    private Displayable previousScreen;
    private String sourcePath;
    private String destinationPath;
    /**
     * Names of the files to pack or extract, relative to sourcePath. checkSelectedFiles and the
     * alert handlers reorder and trim it, and the pack job sets it to null in its finally block.
     */
    private Vector selectedFiles;
    /**
     * Filled by job 0 and read later by job 3, after the archive stream is closed. Job 3 therefore
     * works only from what this reader already holds.
     */
    private TarReader archiveReader = null;
    private Thread workerThread;

    //Текущее действие: 0 - распознавание архива, 1 - запаковка, 2 - сканирование файлов, 3 - извлечение
    private int currentAction = -1;
    /**
     * Used only in pack mode. consumeFolderPath reads it to decide whether the chosen folder is
     * where the archive is saved (true) or where files are taken from (false).
     */
    private boolean choosingDestination = false;

    //Используются для временного хранения выбранных файлов при проверке
    private Vector unsupportedFiles;
    /**
     * Both vectors are filled by checkSelectedFiles. They must stay alive until the
     * unsupported-files or extra-audio alert is answered, because the removal happens in those
     * alert handlers.
     */
    private Vector audioFiles;

    //Экраны и другие элементы интерфейса
    private String[] menuTitles = {"Распаковать", "Запаковать", "О программе", "Свернуть"};
    /**
     * Paired by index with menuTitles. The constructor loads each icon for the matching title.
     */
    private String[] menuIconPaths =
            {"/res/extract.png", "/res/add.png", "/res/about.png", "/res/minimize.png"};
    /**
     * The positions of the entries (0 to 3) must match the switch on getSelectedIndex in
     * commandAction.
     */
    private List mainMenu = new List("Главное меню", Choice.IMPLICIT);
    private SelectionList fileSelector = new SelectionList("Выбор файлов", this);
    private ImageViewer imageViewer;
    private LogForm console = new LogForm("Консоль");
    private Form extractForm = new Form("Распаковать архив");
    private Form archiveForm = new Form("Запаковать архив");
    private Form aboutForm = new Form("О программе");
    private StringItem aboutText = new StringItem(
            "MobileTar " + this.getAppProperty("MIDlet-Version") + "\n",
            "Программа предназначена для работы с архивами Tar на телефонах Sony Ericsson " +
            "c поддержкой JSR 75. Главное применение - работа с файлами тем (THM), " +
            "которые являются Tar-архивами\n" +
            "Автор программы - Ivanov\n" +
            "Спасибо Sony Ericsson club (seclub.org) за тестирование!\n"
    );
    private StringItem websiteItem = new StringItem("", "Сайт программы", Item.HYPERLINK);
    /**
     * Holds the archive name without an extension. When saving, the text of the selected
     * extensionChoice entry is appended to it.
     */
    private TextField archiveNameField = new TextField("Имя архива:", "", 255, TextField.ANY);
    private TextField userField = new TextField("Пользователь (модель телефона):",
            "", 32, TextField.ANY);
    /**
     * The order matters: index 0 (.thm) turns on the theme checks and the parameterChoice group,
     * and index 1 (.tar) turns them off.
     */
    private String[] extensionNames = {".thm", ".tar"};
    private String[] extensionIconPaths = {"/res/thm.png", "/res/tar.png"};
    private ChoiceGroup extensionChoice = new ChoiceGroup("Расширение архива:", Choice.POPUP);
    private String[] parameterOptions = {"Проверять файлы", "Исправлять XML-файл"};
    /**
     * Index 0 turns on file-type checks. Index 1 turns on the XML source fix and lower-cases the
     * names of packed entries.
     */
    private ChoiceGroup parameterChoice = new ChoiceGroup(
            "Параметры", ChoiceGroup.MULTIPLE, parameterOptions, null);
    /**
     * The message is built from the two fields' labels, so renaming a label also changes this
     * text.
     */
    private Alert emptyFieldsAlert = new Alert(
            "Введите все данные",
            "Необходимо заполнить поля \"" + archiveNameField.getLabel() +
            "\" и \"" + userField.getLabel() + "\"", null, AlertType.WARNING);
    /**
     * Shown when the archive would be saved into the same folder the files are packed from. OK
     * continues the packing anyway.
     */
    private Alert overwriteAlert = new Alert(
            "Предупреждение",
            "Не рекомендуется сохранять архив в папку c запаковываемыми файлами, " +
            "это может привести к ошибкам при запаковке. Продолжить?", null, AlertType.WARNING);
    private Alert unsupportedFilesAlert = new Alert(
            "Лишние файлы", null, null, AlertType.WARNING);
    private Alert extraAudioAlert = new Alert(
            "Лишние файлы", null, null, AlertType.WARNING);
    private Alert accessDeniedAlert = new Alert(
            "Ошибка доступа",
            "Программе необходимо иметь доступ к файловой системе, чтобы работать " +
            "с архивами, перезапустите программу и дайте разрешение на доступ.",
            null, AlertType.ERROR);
    private Alert xmlErrorAlert = new Alert(
            "Ошибка с XML", null, null, AlertType.WARNING);
    private Alert noSelectionAlert = new Alert(
            "Ничего не выбрано",
            "Не выбран ни один файл, для продолжения необходимо выбрать хотя бы один.",
            null, AlertType.WARNING);
    
    //Команды
    private Command okCommand = new Command("ОК", Command.OK, 1);
    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);
    private Command chooseArchiveCommand = new Command("Выбрать", Command.SCREEN, 1);
    private Command extractToCommand = new Command("Извлечь в", Command.SCREEN, 1);
    private Command chooseSourceCommand = new Command("Выбрать", Command.SCREEN, 1);
    private Command saveToCommand = new Command("Сохр. в", Command.SCREEN, 1);
    private Command startExtractCommand = new Command("Начать!", Command.OK, 1);
    private Command startPackCommand = new Command("Начать!", Command.OK, 1);
    private Command rewriteCommand = new Command("Заново", Command.SCREEN, 1);
    private Command backCommand = new Command("Назад", Command.BACK, 2);
    private Command exitCommand = new Command("Выход", Command.EXIT, 2);
    /**
     * Default command of the four change buttons. The item-level commandAction tells the buttons
     * apart by identity.
     */
    private Command changeCommand = new Command("Изменить", Command.ITEM, 0);
    private Command websiteCommand = new Command("На сайт", Command.ITEM, 0);

    //Элементы интерфейса, использующиеся для путей
    private StringItem sourceItem;
    private StringItem destinationItem;
    /**
     * These buttons are appended only after the first path of their kind is chosen. The set*
     * methods append them.
     */
    private StringItem changeSourceArchiveItem = new StringItem("", "Изменить", Item.BUTTON);
    private StringItem changeDestinationFolderItem = new StringItem("", "Изменить", Item.BUTTON);
    private StringItem changeSourceFolderItem = new StringItem("", "Изменить", Item.BUTTON);
    private StringItem changeDestinationArchiveItem = new StringItem("", "Изменить", Item.BUTTON);

    //Недопустимые символы в имени файла
    private static final char[] invalidFilenameChars =
            new char[]{'|', '\\', '?', '*', '<', '\"', ':', '>', '/'};

    //Расширения файлов для проверки
    public static final String XML_EXT = "xml";
    /**
     * In the theme check, files with these extensions pass without a warning. Any other extension
     * that is neither XML nor audio counts as unsupported.
     */
    public static final String[] PIC_EXTS =
            new String[]{"jpg", "jpeg", "gif", "png", "mng", "svg"};
    /**
     * The theme check counts files with these extensions. More than two of them brings up
     * extraAudioAlert.
     */
    public static final String[] AUDIO_EXTS =
            new String[]{"mid", "imy", "emy", "mp3", "rhz", "sp"};


    /**
     * Builds all screens once. resetState later clears the two forms back to this minimal state
     * instead of creating new ones.
     */
    public MobileTar() {

        // Only the presence of the AMMS class is tested. When it is missing, the alerts get an
        // explicit OK command so the user can still accept them.
        try {
            //Проверка наличия AMMS
            Class.forName("javax.microedition.amms.GlobalManager");
        }
        catch (ClassNotFoundException e) {
            //Без AMMS добавляем к предупреждениям явную команду ОК
            overwriteAlert.addCommand(okCommand);
            unsupportedFilesAlert.addCommand(okCommand);
            extraAudioAlert.addCommand(okCommand);
            xmlErrorAlert.addCommand(okCommand);
            accessDeniedAlert.addCommand(okCommand);
        }

        // FOREVER timeout plus a command listener keeps these alerts open until the user answers.
        // commandAction then receives DISMISS_COMMAND, okCommand or cancelCommand for them.
        xmlErrorAlert.setTimeout(Alert.FOREVER);
        xmlErrorAlert.setCommandListener(this);
        accessDeniedAlert.setTimeout(Alert.FOREVER);
        accessDeniedAlert.setCommandListener(this);
        overwriteAlert.setTimeout(Alert.FOREVER);
        // Cancel exists only on the three alerts that ask whether to go on. The error alerts offer
        // just acceptance.
        overwriteAlert.addCommand(cancelCommand);
        overwriteAlert.setCommandListener(this);
        unsupportedFilesAlert.setTimeout(Alert.FOREVER);
        unsupportedFilesAlert.addCommand(cancelCommand);
        unsupportedFilesAlert.setCommandListener(this);
        extraAudioAlert.setTimeout(Alert.FOREVER);
        extraAudioAlert.addCommand(cancelCommand);
        extraAudioAlert.setCommandListener(this);
        // Plain timed notices with no listener. When setCurrent is given a second screen, that
        // screen returns after three seconds.
        emptyFieldsAlert.setTimeout(3000);
        noSelectionAlert.setTimeout(3000);

        aboutForm.append(aboutText);
        aboutForm.append(websiteItem);
        websiteItem.setDefaultCommand(websiteCommand);
        websiteItem.setItemCommandListener(this);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        // If an icon fails to load, its extension entry is not appended at all, so the following
        // entries move up one index.
        for (int i = 0; i < extensionNames.length; ++i) {
            try {
                extensionChoice.append(extensionNames[i], Image.createImage(extensionIconPaths[i]));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The same rule holds here: an icon that fails to load drops its menu entry and shifts the
        // positions the switch relies on.
        for (int i = 0; i < menuTitles.length; ++i) {
            try {
                mainMenu.append(menuTitles[i], Image.createImage(menuIconPaths[i]));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        mainMenu.addCommand(exitCommand);
        // With SELECT_COMMAND as the select command, choosing an entry arrives in commandAction as
        // List.SELECT_COMMAND from mainMenu.
        mainMenu.setSelectCommand(List.SELECT_COMMAND);
        mainMenu.setCommandListener(this);
        archiveForm.addCommand(backCommand);
        archiveForm.addCommand(chooseSourceCommand);
        archiveForm.setCommandListener(this);
        // Lets itemStateChanged add or remove parameterChoice when the archive extension changes.
        archiveForm.setItemStateListener(this);
        extractForm.addCommand(backCommand);
        extractForm.addCommand(chooseArchiveCommand);
        extractForm.setCommandListener(this);
        console.addCommand(backCommand);
        console.setCommandListener(this);
        // Only recorded here, because the Display is not available until startApp.
        currentScreen = mainMenu;
    }

    /**
     * Runs on the first start and after every resume, and shows whichever screen was current last.
     */
    public void startApp() {
        System.gc();
        // The Display is fetched only once and kept in the static field.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(currentScreen);
    }

    public void pauseApp() {

    }

    /**
     * Only drops the worker reference. A running worker thread is not stopped by this.
     */
    public void destroyApp(boolean b) {
        workerThread = null;
    }

    /**
     * Dispatches on the command first (exit, back) and then on the screen that sent it. The first
     * matching branch wins, so backCommand resets state on any screen it is attached to.
     */
    public void commandAction(Command cmd, Displayable disp) {

        if (cmd == exitCommand) {
            notifyDestroyed();
        }
        else if (cmd == backCommand) {
            // Back always returns to the main menu with cleared forms and paths, so any
            // half-finished choice is lost.
            resetState();
            currentScreen = mainMenu;
            currentAction = -1;
            display.setCurrent(currentScreen);
        }
        else if (disp == accessDeniedAlert || disp == FileBrowser.accessErrorAlert) {
            // Without file-system permission nothing can work, so accepting either access-error
            // alert ends the MIDlet.
            notifyDestroyed();
            return;
        }
        else if (disp == mainMenu) {
            // The case numbers are list positions as filled in the constructor: extract, pack,
            // about, minimize.
            if (cmd == List.SELECT_COMMAND) {
                switch (mainMenu.getSelectedIndex()) {
                    case 0:
                        currentScreen = extractForm;
                        // Extract mode: consumeFolderPath will treat a chosen folder as the
                        // extraction target.
                        currentAction = 0;
                        display.setCurrent(currentScreen);
                        break;

                    case 1:
                        currentScreen = archiveForm;
                        // Pack mode: the first worker run will be the folder scan (job 2).
                        currentAction = 2;
                        display.setCurrent(currentScreen);
                        break;

                    case 2:
                        currentScreen = aboutForm;
                        display.setCurrent(currentScreen);
                        break;

                    case 3:
                        currentScreen = mainMenu;
                        // Passing null to setCurrent asks the platform to put the MIDlet in the
                        // background. currentScreen stays mainMenu for the next startApp.
                        display.setCurrent(null);
                        break;
                }
            }
        }
        else if (disp == extractForm) {
            if (cmd == chooseArchiveCommand) {
                // On the extract form the commands appear one after another: choose archive, then
                // extract-to folder, then start. The set* methods swap them.
                chooseSourceFile();
            }
            else if (cmd == extractToCommand) {
                chooseFolder();
            }
            else if (cmd == startExtractCommand) {
                // Set again because Rewrite may have left another value. Job 0 recognises the
                // archive before anything is extracted.
                currentAction = 0;
                startWorker();
            }
        }
        else if (disp == archiveForm) {
            if (cmd == chooseSourceCommand) {
                // The same chooseFolder call serves both pack folders; the flag decides which one
                // consumeFolderPath fills.
                choosingDestination = false;
                chooseFolder();
            }
            else if (cmd == saveToCommand) {
                choosingDestination = true;
                chooseFolder();
            }
            else if (cmd == startPackCommand) {
                // Whitespace-only input counts as empty, so both the archive name and the user
                // field need visible text.
                if (archiveNameField.getString().trim().equalsIgnoreCase("") ||
                        userField.getString().trim().equalsIgnoreCase("")) {
                    // The second argument brings the pack form back after the timed alert.
                    display.setCurrent(emptyFieldsAlert, display.getCurrent());
                    return;
                }
                // Compared case-insensitively. When both folders are the same, packing waits for
                // the overwrite alert's answer.
                if (sourcePath.equalsIgnoreCase(destinationPath)) {
                    display.setCurrent(overwriteAlert);
                    return;
                }
                // Packing starts with a scan of the source folder. Job 1 runs only after the user
                // confirms the selection.
                currentAction = 2;
                startWorker();
            }
        }
        else if (disp == fileSelector) {
            // Select all and deselect all change only the selector's marks; selectedFiles is read
            // when Next is pressed.
            if (cmd == fileSelector.selectAllCommand) {
                for (int i = 0; i < fileSelector.size(); ++i) {
                    fileSelector.setSelectedIndex(i, true);
                }
            }
            else if (cmd == fileSelector.deselectAllCommand) {
                for (int i = 0; i < fileSelector.size(); ++i) {
                    fileSelector.setSelectedIndex(i, false);
                }
            }
            else if (cmd == fileSelector.backCommand) {
                // Leaving the selector drops the console log and returns to the form for the
                // current mode, keeping the chosen paths.
                console.deleteAll();
                switch (currentAction) {
                    case 0:
                        currentScreen = extractForm;
                        break;
                        
                    case 2:
                        currentScreen = archiveForm;
                        break;

                    default:
                        currentScreen = mainMenu;
                        break;
                }
                display.setCurrent(currentScreen);
            }
            else if (cmd == fileSelector.nextCommand) {
                // An empty selection keeps the selector on screen, with the timed alert shown over
                // it.
                if (fileSelector.getSelectedFiles().isEmpty()) {
                    display.setCurrent(noSelectionAlert);
                }
                else {
                    // This vector is handed to the next job and may be reordered and trimmed by
                    // checkSelectedFiles.
                    selectedFiles = fileSelector.getSelectedFiles();
                    switch (currentAction) {
                        case 0:
                            // Moves from recognition to extraction. The worker started below runs
                            // job 3.
                            currentAction = 3;
                            break;

                        case 2:
                            // Checks run only for .thm archives (extension index 0). A true result
                            // means an alert is now showing, and its handler will start the
                            // packing or cancel it.
                            if (extensionChoice.getSelectedIndex() == 0 &&
                                    checkSelectedFiles(selectedFiles,
                                            parameterChoice.isSelected(0),
                                            parameterChoice.isSelected(1))) {
                                // currentAction stays 2 here; the alert handlers set it to 1
                                // themselves before starting the worker.
                                return;
                            }
                            currentAction = 1;
                            break;
                    }
                    startWorker();
                }
            }
            else if (cmd == fileSelector.viewCommand) {
                // A new viewer is built each time from the source folder and the selector's image
                // list.
                imageViewer = new ImageViewer(sourcePath, fileSelector.imageFiles, this);
                currentScreen = imageViewer;
                display.setCurrent(currentScreen);
            }
        }
        else if (disp instanceof ImageViewer) {
            // The ImageViewer branch tests the type because a new viewer object is created for
            // each visit.
            if (cmd == imageViewer.backCommand) {
                currentScreen = fileSelector;
                display.setCurrent(currentScreen);
            }
            else if (cmd == List.SELECT_COMMAND) {
                imageViewer.openSelected();
            }
        }
        else if (disp == console) {
            // Rewrite clears everything and returns to the form of the mode that just ran, so the
            // user picks paths again.
            if (cmd == rewriteCommand) {
                resetState();
                switch (currentAction) {
                    // Case 3 falls through to case 0 and case 1 falls through to case 2. Each
                    // second-stage job is mapped back to its first stage and its form, for example
                    // 3 becomes 0 and the extract form.
                    case 3:
                        currentAction = 0;

                    case 0:
                        currentScreen = extractForm;
                        break;

                    case 1:
                        currentAction = 2;

                    case 2:
                        currentScreen = archiveForm;
                        break;
                }
                display.setCurrent(currentScreen);
            }
        }
        else if (disp == overwriteAlert) {
            // currentAction is still 2 at this point, so the worker starts with the folder scan,
            // just as when the folders differ.
            if (cmd == Alert.DISMISS_COMMAND || cmd == okCommand) {
                startWorker();
            }
            else if (cmd == cancelCommand) {
                display.setCurrent(currentScreen);
            }
        }
        else if (disp == unsupportedFilesAlert) {
            // Accepting drops the unsupported files from the selection. The audio limit is then
            // checked again, using the message checkSelectedFiles has already prepared.
            if (cmd == Alert.DISMISS_COMMAND || cmd == okCommand) {
                removeFiles(selectedFiles, unsupportedFiles);
                unsupportedFiles = null;
                // Two audio files are the limit. With three or more, the second alert asks whether
                // to drop all of them.
                if (audioFiles.size() <= 2) {
                    audioFiles = null;
                    currentAction = 1;
                    startWorker();
                }
                else {
                    display.setCurrent(extraAudioAlert);
                }
            }
            else if (cmd == cancelCommand) {
                // Cancel discards the check results and the selection and returns to the pack form
                // with its paths kept.
                unsupportedFiles = null;
                audioFiles = null;
                selectedFiles = null;
                currentScreen = archiveForm;
                display.setCurrent(currentScreen);
            }
        }
        else if (disp == extraAudioAlert) {
            // Accepting removes every listed audio file from the selection, not just the extra
            // ones, and then packs.
            if (cmd == Alert.DISMISS_COMMAND || cmd == okCommand) {
                removeFiles(selectedFiles, audioFiles);
                audioFiles = null;
                currentAction = 1;
                startWorker();
            }
            else if (cmd == cancelCommand) {
                unsupportedFiles = null;
                audioFiles = null;
                selectedFiles = null;
                currentScreen = archiveForm;
                display.setCurrent(currentScreen);
            }
        }
        else if (disp == xmlErrorAlert) {
            // Any command on the XML alert returns to the pack form. No files are removed in this
            // case.
            display.setCurrent(archiveForm);
        }
    }

    /**
     * Handles the change buttons and the website link. The branches mirror the form commands, so
     * changing a path reopens the same browser.
     */
    public void commandAction(Command cmd, Item item) {
        if (cmd == changeCommand) {
            if (item == changeSourceArchiveItem) {
                chooseSourceFile();
            }
            else if (item == changeDestinationFolderItem) {
                // The extract form needs no flag: in mode 0 every chosen folder is the extraction
                // target.
                chooseFolder();
            }
            else if (item == changeSourceFolderItem) {
                choosingDestination = false;
                chooseFolder();
            }
            else if (item == changeDestinationArchiveItem) {
                choosingDestination = true;
                chooseFolder();
            }
        }
        else if (cmd == websiteCommand) {
            // Opens the program's web page through the platform. If that fails, the error is only
            // printed.
            try {
                platformRequest("http://www.ivanov-soft.example/ru/mobiletar");
            }
            catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps parameterChoice on the pack form only while .thm is selected.
     */
    public void itemStateChanged(Item item) {
        if (item == extensionChoice) {
            switch (extensionChoice.getSelectedIndex()) {
                case 0:
                    archiveForm.append(parameterChoice);
                    break;

                case 1:
                    // Removes the last item and relies on parameterChoice being last.
                    // setDestinationFile appends it last and the case above adds it at the end.
                    archiveForm.delete(archiveForm.size() - 1);
                    break;
            }
        }
    }

    //Выбор файла или папки
    private void chooseSourceFile() {
        // The current screen is saved so resume() can return to it. The browser gets mode 0 here
        // and mode 1 in chooseFolder.
        previousScreen = display.getCurrent();
        currentScreen = new FileBrowser(this, previousScreen, 0, this);
        display.setCurrent(currentScreen);
    }

    private void chooseFolder() {
        previousScreen = display.getCurrent();
        // Same as chooseSourceFile but with mode 1; the chosen folder reaches consumeFolderPath.
        currentScreen = new FileBrowser(this, previousScreen, 1, this);
        display.setCurrent(currentScreen);
    }

    //Update source and destination fields' values depending on current action
    private void setSourceFile(String filename) {
        // The first call builds the path label and change button and swaps Choose for Extract-to.
        // Later calls only update the label text.
        sourcePath = filename;
        System.out.println("Selected source archive: " + filename);

        if (sourceItem == null) {
            // sourcePath is opened directly with Connector.open, so it is a full URL; the label
            // skips its first eight characters.
            sourceItem = new StringItem("Выбранный архив:\n", filename.substring(8));
            extractForm.append(sourceItem);
            extractForm.append(changeSourceArchiveItem);
            changeSourceArchiveItem.setDefaultCommand(changeCommand);
            changeSourceArchiveItem.setItemCommandListener(this);
            // Swapping commands enforces the order of steps: a destination can only be chosen
            // after an archive.
            extractForm.removeCommand(chooseArchiveCommand);
            extractForm.addCommand(extractToCommand);
        }
        else {
            sourceItem.setText(filename);
        }
    }

    private void setDestinationFolder(String dirname) {
        // The first call adds the label and button and replaces Extract-to with Start, which
        // completes the extract form.
        destinationPath = dirname;
        System.out.println("Selected destination folder: " + dirname);

        if (destinationItem == null) {
            destinationItem = new StringItem("Извлечь в:\n", dirname.substring(1));
            extractForm.append(destinationItem);
            extractForm.append(changeDestinationFolderItem);
            changeDestinationFolderItem.setDefaultCommand(changeCommand);
            changeDestinationFolderItem.setItemCommandListener(this);
            extractForm.removeCommand(extractToCommand);
            extractForm.addCommand(startExtractCommand);
        }
        else {
            destinationItem.setText(dirname);
        }
    }

    private void setSourceFolder(String dirname) {
        // The first call on the pack form adds the folder label and button and replaces Choose
        // with Save-to.
        sourcePath = dirname;
        System.out.println("Selected source folder: " + dirname);

        if (sourceItem == null) {
            sourceItem = new StringItem("Исходные файлы:\n", dirname.substring(1));
            archiveForm.append(sourceItem);
            archiveForm.append(changeSourceFolderItem);
            changeSourceFolderItem.setDefaultCommand(changeCommand);
            changeSourceFolderItem.setItemCommandListener(this);
            archiveForm.removeCommand(chooseSourceCommand);
            archiveForm.addCommand(saveToCommand);
        }
        else {
            sourceItem.setText(dirname);
        }
    }

    private void setDestinationFile(String filename) {
        // The first call appends the destination label and every remaining pack field, then shows
        // Start. Later calls only update the label.
        destinationPath = filename;
        System.out.println("Selected destination archive: " + filename);

        if (destinationItem == null) {
            destinationItem = new StringItem("Сохранить в:\n", filename.substring(1));
            archiveForm.append(destinationItem);
            archiveForm.append(changeDestinationArchiveItem);
            changeDestinationArchiveItem.setDefaultCommand(changeCommand);
            changeDestinationArchiveItem.setItemCommandListener(this);
            archiveForm.append(archiveNameField);
            archiveForm.append(extensionChoice);
            archiveForm.append(userField);
            // parameterChoice is appended last and only for .thm, which is what itemStateChanged
            // relies on when it deletes the last item.
            if (extensionChoice.getSelectedIndex() == 0) {
                archiveForm.append(parameterChoice);
            }
            archiveForm.removeCommand(saveToCommand);
            archiveForm.addCommand(startPackCommand);
        }
        else {
            destinationItem.setText(filename);
        }
    }


    ////Workers
    private void startWorker() {
        // Each job gets a new thread. The old reference is only dropped, so the caller must not
        // start a job while another is still running.
        workerThread = null;
        workerThread = new Thread(this);
        workerThread.start();
    }

    /**
     * Shows the console and runs the job that currentAction selects. Jobs 0 and 2 end on the file
     * selector for the user's choice; jobs 1 and 3 end on the console with Rewrite offered.
     */
    public void run() {
        currentScreen = console;
        display.setCurrent(currentScreen);

        switch (currentAction) {
            case 0:     //Распознавание архива

                console.appendLog("Распаковка архива " + sourcePath +
                        " в папку " + destinationPath);
                console.appendLog("Идет распознавание архива...");
                // Recognition tries a normal read first and, only on a TarException, a second read
                // with the flag set to true.
                archiveReader = null;
                boolean rawReadingNeeded = false;
                FileConnection archiveConnection;
                DataInputStream archiveInputStream;

                try {
                    // A SecurityException here means file access was refused, which ends at the
                    // fatal access alert.
                    archiveConnection = (FileConnection) Connector.open(sourcePath, Connector.READ);
                    archiveInputStream = archiveConnection.openDataInputStream();
                }
                catch (SecurityException se) {
                    display.setCurrent(accessDeniedAlert);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    console.appendLog("Произошла критическая ошибка " +
                            "ввода-вывода");
                    console.addCommand(rewriteCommand);
                    return;
                }

                //Обычное чтение; при неизвестном формате нужно шоковое чтение
                try {
                    // The stream is closed in the finally block right after this constructor, so
                    // the reader must take in everything later used, namely names and contents.
                    archiveReader = new TarReader(archiveInputStream, false);
                }
                catch (TarException ufe) {
                    // Only a format error leads to the second attempt. An I/O error ends the job
                    // with Rewrite offered.
                    rawReadingNeeded = true;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    console.appendLog("Произошла критическая ошибка " +
                            "ввода-вывода");
                    console.addCommand(rewriteCommand);
                    return;
                }
                finally {
                    // Runs on every exit from the try, including the early returns, so the first
                    // connection is closed before it is reopened below.
                    try {
                        archiveInputStream.close();
                        archiveConnection.close();
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                // Reopens the file from the start, because the first attempt has consumed and
                // closed the stream.
                if (rawReadingNeeded) {
                    console.appendLog("Неизвестный формат архива, применение " +
                            "шокового чтения...");
                    try {
                        archiveConnection = (FileConnection) Connector.open(sourcePath, Connector.READ);
                        archiveInputStream = null;
                        archiveInputStream = archiveConnection.openDataInputStream();
                        archiveReader = null;
                        //Шоковое чтение архива
                        archiveReader = new TarReader(archiveInputStream, true);
                    }
                    catch (TarException eufe) {
                        console.appendLog("Не удалось распознать архив");
                        console.addCommand(rewriteCommand);
                        return;
                    }
                    catch (SecurityException se) {
                        display.setCurrent(accessDeniedAlert);
                        return;
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        console.appendLog("Произошла критическая ошибка " +
                                "ввода-вывода");
                        console.addCommand(rewriteCommand);
                        return;
                    }
                    finally {
                        try {
                            archiveInputStream.close();
                            archiveConnection.close();
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }

                // The false argument is passed for archive names; the scan job passes true for
                // folder files.
                fileSelector.setFiles(archiveReader.getNames(), false);
                console.appendLog("Архив успешно распознан");
                currentScreen = fileSelector;
                display.setCurrent(currentScreen);

                break;


            case 1:     //Добавление файлов и сохранение

                // Packing builds every TarEntry in memory first, then writes the whole archive in
                // one pass.
                currentAction = 1;
                console.appendLog("Подготовка файлов к запаковке...");

                Vector entries = new Vector();
                FileConnection entryConnection = null;
                TarEntry newEntry;

                try {

                    Enumeration selectedFilesEnumeration = selectedFiles.elements();
                    while (selectedFilesEnumeration.hasMoreElements()) {

                        String selectedFileName = (String) selectedFilesEnumeration.nextElement();
                        entryConnection = (FileConnection) Connector.open("file://" +
                                sourcePath + selectedFileName, Connector.READ);

                        // A missing file is logged and skipped. The remaining files are still
                        // packed.
                        if (!entryConnection.exists()) {
                            console.appendLog("Файл не найден");
                            continue;
                        }

                        // The buffer is sized from the file size cast to int. readFully then fills
                        // exactly that many bytes.
                        byte[] entryContent = new byte[(int) entryConnection.fileSize()];
                        DataInputStream entryInputStream = entryConnection.openDataInputStream();

                        //Если включено исправление XML и этот файл - XML,
                        //то содержимое читается через соответствующий метод
                        if (parameterChoice.isSelected(1) &&
                                getExt(selectedFileName).equalsIgnoreCase(XML_EXT)) {
                            // With the XML fix on, an .xml file is copied byte for byte, except
                            // that the values of its source attributes are lower-cased.
                            entryContent = lowercaseXmlSource(entryInputStream,
                                    entryContent.length);
                        }
                        else {
                            entryInputStream.readFully(entryContent);
                        }

                        //Создание записи архива
                        String entryName = entryConnection.getName();
                        // The entry name comes from the connection's bare file name, not from
                        // selectedFileName. It is lower-cased together with the XML fix so the
                        // names match the lower-cased source values.
                        if (parameterChoice.isSelected(1)) {
                            entryName = entryName.toLowerCase();
                        }
                        // The size is the file's size on disk, and the user text goes in as the
                        // entry's user field.
                        newEntry = new TarEntry(entryName,
                                (int) entryConnection.fileSize(),
                                new Date(entryConnection.lastModified()),
                                userField.getString(), entryContent);

                        entries.addElement(newEntry);
                        entryInputStream.close();
                        entryConnection.close();
                        entryConnection = null;
                        console.appendLog(selectedFileName + " готов");
                    }
                }
                catch (SecurityException se) {
                    display.setCurrent(accessDeniedAlert);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    console.appendLog("Произошла критическая ошибка " +
                            "ввода-вывода");
                    console.addCommand(rewriteCommand);
                    return;
                }
                catch (AppException xmle) {
                    console.appendLog("Ошибка при исправлении XML-файла");
                    console.addCommand(rewriteCommand);
                    return;
                }
                finally {
                    try {
                        // selectedFiles is cleared whether or not packing succeeded, and a
                        // connection left open by an exception is closed.
                        selectedFiles = null;
                        if (entryConnection != null) {
                            entryConnection.close();
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                console.appendLog("Файлы подготовлены, создание архива...");
                DataOutputStream archiveOutputStream = null;
                FileConnection saveConnection = null;
                try {

                    // The target is the destination folder plus the archive name plus the text of
                    // the selected extension, for example /folder/ + name + .thm.
                    saveConnection = (FileConnection) Connector.open(
                            "file://" + destinationPath + archiveNameField.getString() +
                            extensionChoice.getString(extensionChoice.getSelectedIndex()));
                    // An existing archive of the same name is deleted and created again, so it is
                    // fully replaced.
                    if (saveConnection.exists()) {
                        saveConnection.delete();
                    }
                    saveConnection.create();
                    archiveOutputStream = saveConnection.openDataOutputStream();
                    // Entries are written in the order of selectedFiles. After checkSelectedFiles,
                    // that order puts the XML file first.
                    TarWriter archiveWriter = new TarWriter(archiveOutputStream, entries);
                    archiveWriter.writeArchive();
                }
                catch (SecurityException se) {
                    display.setCurrent(accessDeniedAlert);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    console.appendLog("Произошла критическая ошибка " +
                            "ввода-вывода");
                    console.addCommand(rewriteCommand);
                    return;
                }
                finally {
                    try {
                        if (archiveOutputStream != null) {
                            archiveOutputStream.close();
                        }
                        if (saveConnection != null) {
                            saveConnection.close();
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                console.appendLog("Архив успешно создан");
                // Rewrite is the way back to the pack form for another archive.
                console.addCommand(rewriteCommand);
                System.gc();

                break;


            case 2:     //Сканирование файлов

                // The log line previews the full archive path built the same way as in job 1.
                console.appendLog("Запаковка файлов из " + sourcePath +
                        " в архив " + destinationPath + archiveNameField.getString() +
                        extensionChoice.getString(extensionChoice.getSelectedIndex()));
                console.appendLog("Идет сканирование файлов...");
                selectedFiles = null;
                selectedFiles = new Vector();
                try {

                    // Collects the folder listing fresh on every scan, replacing any earlier
                    // selection.
                    Enumeration eFile = FileSystemHelper.listFiles(sourcePath);
                    while (eFile.hasMoreElements()) {
                        String path = (String) eFile.nextElement();
                        // Names ending in '/' are folders and are left out; only files can be
                        // selected for packing.
                        if (path.charAt(path.length() - 1) != '/') {
                            selectedFiles.addElement(path);
                        }
                    }
                }
                catch (SecurityException se) {
                    display.setCurrent(accessDeniedAlert);
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    selectedFiles = null;
                    console.appendLog("Произошла критическая ошибка " +
                            "ввода-вывода");
                    console.addCommand(rewriteCommand);
                    return;
                }

                // The file selector now holds the scanned names. Next from there starts the checks
                // and job 1.
                fileSelector.setFiles(selectedFiles, true);

                console.appendLog("Файлы успешно просканированы");
                currentScreen = fileSelector;
                display.setCurrent(currentScreen);
                break;


            case 3:     //Извлечение архива

                // Only the entries whose names are selected in fileSelector are returned.
                Enumeration archiveEntries =
                        archiveReader.findEntries(fileSelector.getSelectedFiles());
                String entryToExtract;
                console.appendLog("Идет запись файлов...");

                while (archiveEntries.hasMoreElements()) {

                    TarEntry entry = (TarEntry) archiveEntries.nextElement();

                    //Проверка имени файла на допустимые символы
                    entryToExtract = checkFilename(entry.entryName);

                    // The log shows the cleaned name that is actually written to disk.
                    console.appendLog("Запись " + entryToExtract);
                    try {

                        // Each entry is written into the destination folder under its cleaned
                        // name. The first failure stops the whole extraction.
                        FileSystemHelper.saveFile("file://" + destinationPath +
                                entryToExtract, entry.content);
                    }
                    catch (SecurityException se) {
                        display.setCurrent(accessDeniedAlert);
                        return;
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        console.appendLog("Произошла критическая ошибка " +
                                "ввода-вывода");
                        console.addCommand(rewriteCommand);
                        return;
                    }
                    // Collects garbage after each file, since entry contents are held in memory.
                    System.gc();
                }

                // The reader is dropped once extraction ends, so a new extraction has to recognise
                // the archive again.
                archiveReader = null;
                console.appendLog("Архив успешно распакован");
                console.addCommand(rewriteCommand);
                break;
        }
    }

    //Reset internal values and create new mininal set of interface
    private void resetState() {

        // Clears the forms and paths but leaves userField, extensionChoice and parameterChoice as
        // they were.
        archiveNameField.setString("");

        // Removing both later commands and re-adding the first one restores the initial
        // single-step command on each form.
        extractForm.deleteAll();
        extractForm.removeCommand(extractToCommand);
        extractForm.removeCommand(startExtractCommand);
        extractForm.addCommand(chooseArchiveCommand);

        // With the labels set to null, the next set* calls rebuild the path items and buttons from
        // scratch.
        sourceItem = null;
        destinationItem = null;
        archiveForm.deleteAll();
        archiveForm.removeCommand(saveToCommand);
        archiveForm.removeCommand(startPackCommand);
        archiveForm.addCommand(chooseSourceCommand);

        // Rewrite is not removed from the console here.
        console.deleteAll();
        sourcePath = null;
        destinationPath = null;
    }


    ////Additional methods
    //Заменяет недопустимые символы
    public static String checkFilename(String filename) {
        // Check filename for invalid symbols
        char entryChars[] = filename.toCharArray();
        // Each of the nine characters in invalidFilenameChars becomes '-'. For example "dir/file?"
        // becomes "dir-file-".
        for (int i = 0; i < entryChars.length; ++i) {
            for (int j = 0; j < invalidFilenameChars.length; j++)
                if (entryChars[i] == invalidFilenameChars[j]) {
                    entryChars[i] = '-';
                }
        }
        // Drops one trailing '-', so "dir-file-" becomes "dir-file" and a folder entry "a/b/"
        // becomes "a-b".
        if (entryChars[entryChars.length - 1] == '-') {
            return new String(entryChars, 0, entryChars.length - 1);
        }
        return new String(entryChars);
    }

    //Return true, if checking failed, else returns false
    private boolean checkSelectedFiles(Vector files, boolean checkFiles, boolean fixXml) {

        // Checks a theme selection, moves its XML file to the front, and prepares alert texts. It
        // returns true when an alert is now on screen and the caller must wait for its answer.
        String xmlFilename = null;
        StringBuffer unsupportedBuffer = new StringBuffer(0);
        StringBuffer audioBuffer = new StringBuffer(0);
        // Kept in fields so the alert handlers can remove these files later.
        unsupportedFiles = new Vector();
        audioFiles = new Vector();
        String pickedFile;
        Enumeration eFiles = files.elements();
        while (eFiles.hasMoreElements()) {
            pickedFile = (String) eFiles.nextElement();
            String pickedFileExtension = getExt(pickedFile);
            // Only the text after the last dot is compared, case-insensitively.
            if (pickedFileExtension.equalsIgnoreCase(XML_EXT)) {
                // A second XML file is an error only when checks or the XML fix are on.
                if (xmlFilename != null && (checkFiles || fixXml)) {
                    xmlErrorAlert.setString("Выбрано больше одного XML-файла, тема не сможет быть установлена");
                    display.setCurrent(xmlErrorAlert);
                    return true;
                }
                xmlFilename = pickedFile;
                // With both options off, nothing else needs checking, so the scan stops at the
                // first XML file.
                if (!checkFiles && !fixXml) {
                    break;
                }
            }
            else if (checkFiles) {
                // Example: with a.xml, b.mp3, c.mid, d.mp3 and e.txt and checks on, the three
                // audio files are collected here and e.txt falls to the unsupported list.
                if (StringUtils.containsIgnoreCase(getExt(pickedFile), AUDIO_EXTS)) {
                    audioFiles.addElement(pickedFile);
                    if (audioBuffer.length() == 0) {
                        audioBuffer.append(pickedFile);
                    }
                    else {
                        audioBuffer.append(", " + pickedFile);
                    }
                }
                else if (!StringUtils.containsIgnoreCase(getExt(pickedFile), PIC_EXTS)) {
                    // Unsupported means neither XML, audio nor one of PIC_EXTS.
                    unsupportedFiles.addElement(pickedFile);
                    if (unsupportedBuffer.length() == 0) {
                        unsupportedBuffer.append(pickedFile);
                    }
                    else {
                        unsupportedBuffer.append(", " + pickedFile);
                    }
                }
            }
        }
        // The single XML file is moved to index 0 so it becomes the first entry in the archive.
        if (xmlFilename != null) {
            files.removeElement(xmlFilename);
            files.insertElementAt(xmlFilename, 0);
        }
        else if (checkFiles || fixXml) {
            // A missing XML file is an error only when checks or the fix are on; otherwise packing
            // goes on without one.
            xmlErrorAlert.setString("Не найдено XML-файла, без него тема не сможет быть установлена");
            display.setCurrent(xmlErrorAlert);
            return true;
        }
        // The audio message is prepared before the unsupported check. After the unsupported alert
        // is accepted, extraAudioAlert may be shown directly with this text.
        if (audioFiles.size() > 2) {
            extraAudioAlert.setString("В теме не может быть больше двух аудио-файлов, найдены следующие файлы:\n" +
                audioBuffer + "\nИсключить из запаковки эти файлы?");
        }
        // Unsupported files are reported first. In the example above, e.txt triggers this alert
        // and the audio alert comes after it is accepted.
        if (!unsupportedFiles.isEmpty()) {
            unsupportedFilesAlert.setString("Найдены следующие файлы, которые не должны присутствовать в теме:\n" +
                unsupportedBuffer + "\nИсключить из запаковки эти файлы?");
            display.setCurrent(unsupportedFilesAlert);
            return true;
        }
        // Reached only when nothing is unsupported but there are more than two audio files.
        if (audioFiles.size() > 2) {
            display.setCurrent(extraAudioAlert);
            return true;
        }
        // False means the selection passed and the caller starts packing at once.
        return false;
    }

    //Убирает выбранные файлы из архивирования
    private static void removeFiles(Vector to, Vector from) {
        // Removes every element of from that is present in to, matched with equals.
        Enumeration eFiles = from.elements();
        while (eFiles.hasMoreElements()) {
            to.removeElement(eFiles.nextElement());
        }
    }


    ////Util functions
    public static String getExt(String filename) {
        // Returns the text after the last dot: "a.tar.thm" gives "thm", and a name with no dot is
        // returned whole because lastIndexOf gives -1.
        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    //Возвращает содержимое XML-файла, где значения атрибутов source приведены к нижнему регистру
    private static byte[] lowercaseXmlSource(DataInputStream eInput, int fileSize) throws IOException,
            AppException {
        //Для отслеживания нужных частей в файле
        byte parsedByte;
        char parsedChar;
        int parserState = 0;
        StringBuffer nameBuff = new StringBuffer();
        boolean inValueMode = false;
        // Reads exactly fileSize bytes and copies each one, lower-casing it only while inside the
        // value of a source attribute. For example <img source="Pic.PNG"/> comes out as <img
        // source="pic.png"/>.
        byte[] xmlSrcFixedContent = new byte[fileSize];

        //Пошаговая обработка байтов
        for (int entryByteIndex = 0; entryByteIndex < xmlSrcFixedContent.length; ++entryByteIndex) {

            // If the stream ends before fileSize bytes are read, readByte throws and the pack job
            // ends with an I/O error.
            parsedByte = eInput.readByte();
            parsedChar = (char) parsedByte;

            //Машина состояний, контролирует, находимся ли мы между < и >, в имени атрибута
            //или в значении атрибута
            switch (parserState) {

                // State 0 is outside tags; only '<' starts a tag.
                case 0: //Не внутри тэга
                    if (parsedChar == '<') {
                        parserState = 1;
                    }
                    break;

                case 1: //Внутри тэга
                    //Значение другого атрибута пропускается до закрывающей кавычки
                    if (parsedChar == '\"' || inValueMode) {
                        // Inside a tag, a double quote toggles inValueMode, so the spaces and '>'
                        // in other attributes' values do not change the state.
                        inValueMode = inValueMode != (parsedChar == '\"');
                    }
                    else if (parsedChar == '!' || parsedChar == '?') {
                        // Tags starting with '!' or '?' (comments, declarations) and also any '!'
                        // or '?' outside a value return to state 0.
                        parserState = 0;
                    }
                    else if (parsedChar == ' ') {
                        // A space inside a tag starts an attribute name. It is collected in state
                        // 2 up to '='.
                        parserState = 2;
                    }
                    else if (parsedChar == '>') {
                        parserState = 0;
                    }
                    break;

                case 2: //В имени атрибута
                    if (parsedChar == '=') {
                        // The name is matched exactly, ignoring case, so "source" or "SOURCE"
                        // works but "source " with a space before '=' does not.
                        if (nameBuff.toString().equalsIgnoreCase("source")) {
                            parserState = 3;
                        }
                        else {
                            parserState = 1;
                        }
                        // The buffer is emptied after every '=' so the next attribute name starts
                        // empty.
                        nameBuff.delete(0, nameBuff.length());
                    }
                    else {
                        // Every character before '=' becomes part of the name, including spaces
                        // and line breaks.
                        nameBuff.append(parsedChar);
                    }
                    break;

                case 3: //В значении
                    //Если не в значении, искать начало значения
                    if (!inValueMode) {
                        // In state 3 the value must begin right after '=' with a double quote. A
                        // single quote or a space gives an AppException and stops packing.
                        if (parsedChar == '\"') {
                            inValueMode = true;
                        }
                        else {
                            // Failing here ends the pack job with the XML error message and
                            // Rewrite.
                            throw new AppException("Couldn't parse XML file, data is invalid");
                        }
                    }
                    //Закрывающая кавычка - конец значения
                    else if (parsedChar == '\"' && inValueMode) {
                        // The closing quote ends the value and returns to state 0, so a later
                        // source attribute in the same tag is not lower-cased.
                        inValueMode = false;
                        parserState = 0;
                    }
                    else {
                        // The byte is cast to char and lower-cased, and the result is narrowed
                        // back to a byte.
                        parsedByte = (byte) Character.toLowerCase(parsedChar);
                    }
                    break;
            }
            // Every byte is stored at its original position, so the output has exactly the input's
            // length.
            xmlSrcFixedContent[entryByteIndex] = parsedByte;
        }
        return xmlSrcFixedContent;
    }

    /**
     * Every chosen file is treated as the source archive; this path is used only by the extract
     * form.
     */
    public void consumeFilePath(String filename) {
        setSourceFile(filename);
    }

    /**
     * Where a chosen folder goes depends on the mode: the extraction target in mode 0, the source
     * or save folder in mode 2 depending on choosingDestination. In any other mode it is ignored.
     */
    public void consumeFolderPath(String dirname) {
        switch (currentAction) {
            case 0:
                setDestinationFolder(dirname);
                break;

            case 2:
                if (choosingDestination) {
                    setDestinationFile(dirname);
                }
                else {
                    setSourceFolder(dirname);
                }
                break;
        }
    }

    //Возвращает предыдущий экран
    public void resume(Displayable disp) {
        // Returns to the screen saved by chooseSourceFile or chooseFolder. currentScreen is not
        // updated here.
        display.setCurrent(previousScreen);
    }
}
