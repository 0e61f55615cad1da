/*
 * Drives the MobileTar MIDlet end to end inside a headless MicroEmulator, whose file system root
 * e/ lives in a fresh temporary home for each test. Every test begins at the main menu that
 * startPhone waits for. It then moves through screens with the helpers: select picks a menu row,
 * command fires a labelled command, pressButton and key act like form buttons and phone keys, and
 * browse, focus and choose walk the file browser. Most steps poll the current Displayable until a
 * condition holds, because the MIDlet answers on its own threads. Results are checked on disk, in
 * the console Form's log lines and by reading archives back with TarReader, and private fields are
 * reached by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Each job of MobileTar as the phone runs it: the MIDlet in MicroEmulator,
 * its files in the root e/ of a temporary file system.
 */
public class MobileTarTest
{
	/**
	 * Serves as user.home for the emulator, so each test gets an empty .microemulator file system
	 * that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * The directory the MIDlet sees as the root e/; tests put their inputs under it and read the
	 * outputs back from it.
	 */
	private File e;
	/**
	 * The running MobileTar instance, used for reflection on its fields and for direct calls to
	 * its listener methods.
	 */
	private MIDlet midlet;

	@Before
	public void startPhone() throws Exception
	{
		// Both properties are set before the emulator starts, so its file system is created under
		// the temporary home that e points into.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getRoot().getPath());
		e = new File(home.getRoot(), ".microemulator/filesystem/e");
		// out/ must exist before any browsing starts, because the jobs choose it as their
		// destination folder.
		new File(e, "out").mkdirs();
		// The --impl option gives the MIDlet a file system on disk, and the last argument is the
		// MIDlet class to launch.
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "unnamed.MobileTar"});
		// The emulator starts asynchronously, so the menu title is the only sign that the MIDlet
		// is ready.
		waitFor("main menu", () -> current() != null && "Главное меню".equals(current().getTitle()));
		// Read only after the menu is up, when MobileTar is the current MIDlet.
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void startShowsMainMenuAndExitReturnsToLauncher()
	{
		List menu = (List) current();
		String[] titles = {"Распаковать", "Запаковать", "О программе", "Свернуть"};
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], menu.getString(i));
			assertNotNull(menu.getImage(i));
		}
		// Выход leaves the MIDlet, and the emulator falls back to its Launcher.
		command("Выход");
		waitFor("launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void extractWritesSelectedEntriesWithCheckedNames() throws Exception
	{
		// Copies the test resource theme.thm into e/themes/, where the browser will look for it.
		put("theme.thm", "themes");
		startExtract("theme.thm");
		List files = selectionList();
		String[] names = {"Theme.xml", "Bg.png", "img/Icon.png", "Ring.mid", "readme.txt"};
		assertEquals(names.length, files.size());
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(names[i], files.getString(i));
			// Only the first four entries start checked and readme.txt does not, so it must not be
			// written, as the last assertion confirms.
			assertEquals(i < 4, files.isSelected(i));
		}
		command("Далее");
		waitForLog("Архив успешно распакован");
		assertEquals("bg", read("out/Bg.png"));
		// The archive's "img/Icon.png" lands flat in out/, with its folder separator turned into
		// '-'.
		assertEquals("icon", read("out/img-Icon.png"));
		assertEquals("ring", read("out/Ring.mid"));
		assertTrue(read("out/Theme.xml").startsWith("<Theme>"));
		assertFalse(new File(e, "out/readme.txt").exists());
	}

	@Test
	public void shockReadingExtractsOldTarAndRejectsOtherFiles() throws Exception
	{
		put("old.tar", "themes");
		StringBuffer junk = new StringBuffer();
		// Appending 18-character lines until the text reaches 3000 characters gives 167 lines, or
		// 3006 bytes: several tar blocks of text with no valid header.
		while (junk.length() < 3000)
		{
			junk.append("not a tar archive\n");
		}
		write("themes/junk.thm", junk.toString());

		startExtract("old.tar");
		// The entry list appears even though the log reports an unknown archive format, and the
		// extraction still succeeds.
		assertEquals("Old.png", selectionList().getString(0));
		waitForLog("Неизвестный формат архива");
		command("Далее");
		waitForLog("Архив успешно распакован");
		assertEquals("old", read("out/Old.png"));

		// Заново brings back an emptied extract form, so the second archive is chosen from
		// scratch.
		command("Заново");
		waitFor("extract form", () -> "Распаковать архив".equals(current().getTitle()));
		assertEquals(0, ((Form) current()).size());
		chooseArchiveAndFolder("junk.thm");
		// Plain text cannot be read in either way, so recognition fails outright.
		waitForLog("Не удалось распознать архив");
	}

	@Test
	public void packWritesChosenFilesWithUser() throws Exception
	{
		write("src/Theme.xml", "<Theme/>");
		write("src/a.png", "png");
		write("src/notes.txt", "notes");
		// Extension 1 is .tar, so the form has no Параметры group and the output is mine.tar.
		startPack("src", "out", "mine", "Сони Эрикссон К750и", 1, false, false);	// 33 bytes in UTF-8
		selectionList();
		command("Далее");
		waitForLog("Архив успешно создан");

		TarReader archive = readArchive("out/mine.tar");
		// Three files were offered but only two were stored, so notes.txt starts unchecked in the
		// selection list.
		assertEquals(2, archive.entries.size());
		TarEntry xml = (TarEntry) archive.findEntries(names("Theme.xml")).nextElement();
		assertEquals("<Theme/>", new String(xml.content, StandardCharsets.UTF_8));
		assertEquals("Сони Эрикссон К750", xml.userName);	// the whole letters that fit in 32 bytes
		assertEquals("png", new String(((TarEntry) archive.findEntries(names("a.png")).nextElement()).content));
	}

	@Test
	public void themeCheckReportsUnsupportedFiles() throws Exception
	{
		write("src/Theme.xml", "<Theme/>");
		write("src/notes.txt", "notes");
		startPack("src", "out", "theme", "K750", 0, true, false);
		selectionList();
		// Checking every file pulls notes.txt in, so the theme check has an unsupported file to
		// report.
		command("Выб. все");
		command("Далее");
		Alert alert = alert("Лишние файлы");
		assertTrue(alert.getString(), alert.getString().contains("notes.txt"));
		// Отмена drops the job and returns to the pack form with nothing written; the second pass
		// answers ОК instead, and the archive is written without notes.txt.
		command("Отмена");
		waitFor("pack form", () -> current() == form());

		command("Начать!");
		selectionList();
		command("Выб. все");
		command("Далее");
		alert("Лишние файлы");
		command("ОК");
		waitForLog("Архив успешно создан");
		assertEquals(names("Theme.xml"), readArchive("out/theme.thm").getNames());
	}

	@Test
	public void themeCheckCountsXmlAndAudioFiles() throws Exception
	{
		write("src/a.xml", "<a/>");
		write("src/b.xml", "<b/>");
		write("src/c.png", "c");
		startPack("src", "out", "theme", "K750", 0, true, false);
		selectionList();
		command("Далее");
		// Two XML files are selected here, which stops the job with an error alert.
		assertTrue(alert("Ошибка с XML").getString().startsWith("Выбрано больше одного XML-файла"));
		command("ОК");

		// With both XML files gone, the next start has no XML at all and gets the other XML error.
		new File(e, "src/a.xml").delete();
		new File(e, "src/b.xml").delete();
		command("Начать!");
		selectionList();
		command("Далее");
		assertTrue(alert("Ошибка с XML").getString().startsWith("Не найдено XML-файла"));
		command("ОК");

		write("src/Theme.xml", "<Theme/>");
		for (int i = 1; i <= 3; i++)
		{
			write("src/" + i + ".mid", "mid");
		}
		command("Начать!");
		selectionList();
		command("Далее");
		// The three .mid files are named as extra, and the archive holds only Theme.xml and c.png.
		assertTrue(alert("Лишние файлы").getString().contains("1.mid, 2.mid, 3.mid"));
		command("ОК");
		waitForLog("Архив успешно создан");
		assertEquals(names("Theme.xml", "c.png"), readArchive("out/theme.thm").getNames());
	}

	@Test
	public void xmlFixLowercasesSourcesAndNames() throws Exception
	{
		// The Source values and the file names are uppercase, while the Name values "X" and "Y Z"
		// are not paths.
		String xml = "<Theme>\n <Bg Name=\"X\" Source=\"Images/BG.PNG\"/>\n <Icon Name=\"Y Z\"/>\n"
				+ " <Ring Source=\"RING.MID\"/>\n</Theme>";
		write("src/Theme.XML", xml);
		write("src/BG.PNG", "bg");
		startPack("src", "out", "theme", "K750", 0, false, true);
		selectionList();
		command("Далее");
		waitForLog("Архив успешно создан");
		TarReader archive = readArchive("out/theme.thm");
		assertEquals(names("theme.xml", "bg.png"), archive.getNames());
		// Only the Source values are lowercased, including RING.MID, which has no file; the Name
		// values and the layout stay as they were.
		assertEquals(xml.replace("Images/BG.PNG", "images/bg.png").replace("RING.MID", "ring.mid"),
				new String(((TarEntry) archive.entries.firstElement()).content, StandardCharsets.UTF_8));

		command("Заново");
		// The Source value has no quotes, so fixing this XML fails, and the job logs the error.
		write("src/Theme.XML", "<Theme><Bg Source=images/>");
		chooseFoldersAndStart("src", "out", "theme", "K750", 0, false, true);
		selectionList();
		command("Далее");
		waitForLog("Ошибка при исправлении XML-файла");
	}

	@Test
	public void packFormChecksItsFields() throws Exception
	{
		write("src/a.png", "png");
		// An empty archive name brings an alert, and nothing reaches out/.
		startPack("src", "out", "", "K750", 1, false, false);
		alert("Введите все данные");
		waitFor("pack form", () -> current() == form());
		assertEquals(0, new File(e, "out").list().length);

		command("Назад");
		// When the source and destination are the same folder, only a warning is shown, and ОК
		// still leads on to the file list.
		startPack("src", "src", "a", "K750", 1, false, false);
		alert("Предупреждение");
		command("ОК");
		assertEquals("a.png", selectionList().getString(0));
	}

	@Test
	public void picturesAreShownFullScreenAndBackKeyReturns() throws Exception
	{
		write("src/Theme.xml", "<Theme/>");
		// A real PNG is copied in so that the viewer can decode and show it.
		Files.copy(getClass().getResourceAsStream("/res/pic.png"), new File(e, "src/a.png").toPath());
		startPack("src", "out", "theme", "K750", 0, false, false);
		List files = selectionList();
		command("Просмотр");
		waitFor("image list", () -> "Просмотр изображений".equals(current().getTitle()));
		List pictures = (List) current();
		assertEquals(1, pictures.size());
		assertEquals("a.png", pictures.getString(0));
		// Fires the list's select command, as the phone does when a row is chosen.
		display().commandAction(List.SELECT_COMMAND, pictures);
		waitFor("image", () -> current().getClass().getSimpleName().equals("ImageCanvas"));
		// Key code -11 leaves the full-screen picture for the list; elsewhere the same code closes
		// the file browser.
		key(-11);
		waitFor("image list", () -> current() == pictures);
		command("Назад");
		waitFor("file list", () -> current() == files);
	}

	@Test
	public void fileBrowserCreatesAndDeletesFoldersAndCloses() throws Exception
	{
		write("themes/old/x.txt", "x");
		select(0);
		command("Выбрать");
		browse("e/", "themes/");
		// Key -6 asks for a new folder name, and the '/' in "a/b" is stored as '-', followed by a
		// warning screen.
		key(-6);
		waitFor("new folder box", () -> current() instanceof TextBox);
		((TextBox) current()).setString("a/b");
		command("ОК");
		waitFor("new folder", () -> new File(e, "themes/a-b").isDirectory());
		waitFor("warning", () -> "Недопустмые символы".equals(current().getTitle()));

		focus("old/");
		// Key -8 on old/ asks to confirm, and Да removes the folder along with x.txt.
		key(-8);
		waitFor("delete form", () -> "Удаление файла".equals(current().getTitle()));
		command("Да");
		waitFor("deleted folder", () -> !new File(e, "themes/old").exists());

		waitFor("browser", () -> current().getClass().getSimpleName().equals("FileBrowser"));
		key(-11);
		waitFor("extract form", () -> current() == form());
		// Closing the browser without a choice leaves the extract form empty.
		assertEquals(0, form().size());
	}

	@Test
	public void fileBrowserWrapsFocusWithItsEntry() throws Exception
	{
		write("themes/test.thm", "");
		write("themes/mytheme.thm", "");
		write("themes/multi.thm", "");
		select(0);
		command("Выбрать");
		browse("e/", "themes/");
		focus("..");
		// From the ".." entry, key -1 wraps the focus round to the last entry of the list.
		key(-1);
		Displayable browser = current();
		Vector entries = (Vector) field(browser, "entries");
		waitFor("last entry", () -> (Integer) field(browser, "selectedIndex") == entries.size() - 1);
		key(-5);
		waitFor("extract form", () -> current() == form());
		// Choosing a file fills the form's first item with its path.
		assertEquals("e/themes/" + entries.lastElement(), ((StringItem) form().get(0)).getText());

		// The first Изменить button opens the browser again, starting at the root.
		pressButton(1);
		browse("e/", "themes/");
		focus((String) entries.lastElement());
		// From the last entry, key -2 wraps to index 0, the ".." entry, which key -5 follows up to
		// /e/.
		key(-2);
		waitFor("first entry", () -> (Integer) field(current(), "selectedIndex") == 0);
		key(-5);
		waitFor("parent folder", () -> "/e/".equals(field(current(), "currentPath")));
		key(-11);
		waitFor("extract form", () -> current() == form());
	}

	@Test
	public void screensReturnAndExtensionChoiceTogglesParameters() throws Exception
	{
		write("src/a.png", "png");
		startPack("src", "out", "a", "K750", 0, false, false);
		selectionList();
		command("Назад");
		waitFor("pack form", () -> form() != null);
		Form form = form();
		// With .thm chosen the last item is the Параметры group; with .tar it is the user field.
		assertEquals("Параметры", form.get(form.size() - 1).getLabel());
		chooseExtension(1);
		assertEquals("Пользователь (модель телефона):", form.get(form.size() - 1).getLabel());
		chooseExtension(0);
		assertEquals("Параметры", form.get(form.size() - 1).getLabel());

		// The second Изменить button picks the source folder, and the form's item 2 shows the
		// chosen path.
		pressButton(2);
		browse("e/");
		choose("src/");
		waitFor("pack form", () -> current() == form);
		assertEquals("/e/src/", ((StringItem) form.get(2)).getText());
		pressButton(1);
		waitFor("browser", () -> current().getClass().getSimpleName().equals("FileBrowser"));
		key(-11);
		waitFor("pack form", () -> current() == form);

		chooseExtension(1);
		// Leaving to the main menu empties the same Form object, which the next pack job fills
		// again.
		command("Назад");
		waitFor("main menu", () -> "Главное меню".equals(current().getTitle()));
		assertEquals(0, form.size());

		// the next pack form keeps .tar, so it leaves Параметры out until .thm is chosen
		select(1);
		chooseFolders("src", "out");
		waitFor("pack fields without Параметры", () -> form.size() == 7);
		chooseExtension(0);
		assertEquals("Параметры", form.get(form.size() - 1).getLabel());
	}

	// ---- the jobs' steps

	private void startExtract(String archive)
	{
		// Menu row 0 is Распаковать.
		select(0);
		chooseArchiveAndFolder(archive);
	}

	private void chooseArchiveAndFolder(String archive)
	{
		// Выбрать picks the archive and Извлечь в picks the folder; each browse starts from the
		// root list.
		command("Выбрать");
		browse("e/", "themes/", archive);
		command("Извлечь в");
		browse("e/");
		choose("out/");
		command("Начать!");
	}

	private void startPack(String source, String destination, String name, String user,
			int extension, boolean check, boolean fixXml)
	{
		// Menu row 1 is Запаковать.
		select(1);
		chooseFoldersAndStart(source, destination, name, user, extension, check, fixXml);
	}

	private void chooseFoldersAndStart(String source, String destination, String name, String user,
			int extension, boolean check, boolean fixXml)
	{
		chooseFolders(source, destination);
		ChoiceGroup extensionChoice = (ChoiceGroup) field(midlet, "extensionChoice");
		// Index 0 of the extension choice is .thm, so the form counts 8 items with it and 7
		// without; waiting for that count makes sure the fields exist before they are looked up by
		// label.
		int fields = extensionChoice.getSelectedIndex() == 0 ? 8 : 7;	// Параметры only with .thm
		waitFor("pack fields", () -> form() != null && form().size() == fields);
		textField("Имя архива:").setString(name);
		textField("Пользователь (модель телефона):").setString(user);
		// The extension is switched only when it differs, because each switch adds or removes the
		// Параметры group.
		if (extensionChoice.getSelectedIndex() != extension)
		{
			chooseExtension(extension);
		}
		if (extension == 0)
		{
			((ChoiceGroup) form().get(7)).setSelectedFlags(new boolean[] {check, fixXml});
		}
		command("Начать!");
	}

	private void chooseExtension(int index)
	{
		ChoiceGroup extension = (ChoiceGroup) field(midlet, "extensionChoice");
		// Under MIDP, a change made by the application does not reach the ItemStateListener.
		extension.setSelectedIndex(index, true);
		((ItemStateListener) midlet).itemStateChanged(extension);	// the phone tells the listener of a user's choice
	}

	private void chooseFolders(String source, String destination)
	{
		// Выбрать sets the source and Сохр. в the destination, each chosen with the browser's
		// choose key.
		command("Выбрать");
		browse("e/");
		choose(source + "/");
		command("Сохр. в");
		browse("e/");
		choose(destination + "/");
	}

	// ---- the phone: screens, commands and keys as MicroEmulator serves them

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current()
	{
		return display().getCurrent();
	}

	private Form form()
	{
		Displayable screen = current();
		// Only the extract and pack forms have titles ending in "архив"; any other screen gives
		// null, which the waits poll on.
		return screen instanceof Form && screen.getTitle().endsWith("архив") ? (Form) screen : null;
	}

	private static List selectionList()
	{
		waitFor("file list", () -> "Выбор файлов".equals(current().getTitle()));
		return (List) current();
	}

	private static Alert alert(String title)
	{
		waitFor(title, () -> current() instanceof Alert && title.equals(current().getTitle()));
		return (Alert) current();
	}

	private TextField textField(String label)
	{
		// form() is read again on each pass, so the field is looked up on whatever screen is
		// current.
		for (int i = 0; i < form().size(); i++)
		{
			if (label.equals(form().get(i).getLabel()))
			{
				return (TextField) form().get(i);
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static void select(int index)
	{
		waitFor("main menu", () -> "Главное меню".equals(current().getTitle()));
		List menu = (List) current();
		// Selecting the row and then firing SELECT_COMMAND copies what the phone does when a row
		// is chosen.
		menu.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, menu);
	}

	private static void command(String label)
	{
		// A one-element array, because the lambda cannot assign a local variable.
		Command[] found = new Command[1];
		waitFor("command " + label, () -> {
			Displayable screen = current();
			if (screen != null)
			{
				// Screens do not list their commands publicly, so the emulator's getCommands is
				// called by reflection; if two commands share a label, the last one found is used.
				for (Object c : (Vector) invoke(screen, "getCommands"))
				{
					if (((Command) c).getLabel().equals(label))
					{
						found[0] = (Command) c;
					}
				}
			}
			return found[0] != null;
		});
		// Passed through DisplayAccess, so the screen's own CommandListener handles it as it would
		// a soft key.
		display().commandAction(found[0], current());
	}

	/** Presses the n-th "Изменить" button of the form as the phone does, through its ItemCommandListener. */
	private void pressButton(int n)
	{
		waitFor("form", () -> form() != null);
		for (int i = 0; i < form().size(); i++)
		{
			Item item = form().get(i);
			// n counts down over the Изменить buttons only: with n = 2 the first one brings it to
			// 1 and the second to 0, which is pressed.
			if (item instanceof StringItem && "Изменить".equals(((StringItem) item).getText()) && --n == 0)
			{
				((ItemCommandListener) midlet).commandAction((Command) field(item, "defaultCommand"), item);
				return;
			}
		}
		fail("no button " + n);
	}

	private static void key(int code)
	{
		// Returns at once; callers wait for the screen to react.
		display().keyPressed(code);
	}

	/** Opens each entry in turn in the file browser: folders are entered, an archive is chosen. */
	private static void browse(String... names)
	{
		for (String name : names)
		{
			focus(name);
			Displayable browser = current();
			key(-5);
			// Done once the browser is left, after choosing an archive, or once its entries no
			// longer hold the name, after entering a folder reloads the list.
			waitFor("leaving " + name, () -> current() != browser || !((Vector) field(browser, "entries")).contains(name));
		}
	}

	/** Chooses a folder in the file browser. */
	private static void choose(String folder)
	{
		focus(folder);
		key(-7);
	}

	private static void focus(String name)
	{
		waitFor("entry " + name, () -> current().getClass().getSimpleName().equals("FileBrowser")
				&& ((Vector) field(current(), "entries")).contains(name));
		Displayable browser = current();
		// The target index is read once; the list must not reload while the focus moves.
		int target = ((Vector) field(browser, "entries")).indexOf(name);
		while ((Integer) field(browser, "selectedIndex") != target)
		{
			int index = (Integer) field(browser, "selectedIndex");
			// Each press moves the focus one step, and the focus wraps at the end of the list, so
			// any target is reached; the wait stops a second press before the first is handled.
			key(-2);
			waitFor("focus on " + name, () -> (Integer) field(browser, "selectedIndex") != index);
		}
	}

	private static void waitFor(String what, BooleanSupplier condition)
	{
		// Polls every 20 ms for up to ten seconds, and the failure names the screen that was
		// showing.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); )
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what + ", screen: " + (current() == null ? null : current().getTitle()));
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException ie)
			{
				// An interrupt ends the test as a failure rather than letting it go on waiting.
				throw new AssertionError(ie);
			}
		}
	}

	private void waitForLog(String line)
	{
		// The MIDlet's log Form; each of its items is a StringItem holding one message.
		Form console = (Form) field(midlet, "console");
		waitFor("log " + line, () -> {
			for (int i = 0; i < console.size(); i++)
			{
				// A prefix match, so a line with more text after the message still counts.
				if (((StringItem) console.get(i)).getText().startsWith(line))
				{
					return true;
				}
			}
			return false;
		});
	}

	// ---- files on the phone

	private void put(String resource, String folder) throws Exception
	{
		new File(e, folder).mkdirs();
		// The resource name is relative to this class's package, and the copy fails if the target
		// already exists.
		try (InputStream in = getClass().getResourceAsStream(resource))
		{
			Files.copy(in, new File(e, folder + "/" + resource).toPath());
		}
	}

	private void write(String path, String content) throws Exception
	{
		File file = new File(e, path);
		// Parent folders are created first, so nested paths such as themes/old/x.txt work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(e, path).toPath()), StandardCharsets.UTF_8);
	}

	private TarReader readArchive(String path) throws Exception
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(e, path))))
		{
			// false selects the normal reading; the entries are used after the stream closes, so
			// the reader has already read everything in its constructor.
			return new TarReader(in, false);
		}
	}

	/**
	 * Builds a Vector because getNames returns one, and Vector equality compares the elements in
	 * order.
	 */
	private static Vector names(String... names)
	{
		Vector vector = new Vector();
		for (String name : names)
		{
			vector.addElement(name);
		}
		return vector;
	}

	// ---- reflection into MicroEmulator's and MobileTar's own members

	private static Object field(Object target, String name)
	{
		// Walks up the class chain, since many fields are declared in a superclass of the runtime
		// class.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			}
			catch (NoSuchFieldException nsfe)
			{
				// look in the superclass
			}
			catch (IllegalAccessException iae)
			{
				throw new AssertionError(iae);
			}
		}
		throw new AssertionError("no field " + name);
	}

	private static Object invoke(Object target, String name)
	{
		// Finds only methods without parameters, again searching up the superclasses.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				return m.invoke(target);
			}
			catch (NoSuchMethodException nsme)
			{
				// look in the superclass
			}
			catch (Exception ex)
			{
				throw new AssertionError(ex);
			}
		}
		throw new AssertionError("no method " + name);
	}
}
