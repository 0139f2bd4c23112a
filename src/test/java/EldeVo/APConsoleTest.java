/*
 * Exercises APConsole through its real Swing windows. Each test opens consoles through keep, which
 * turns off ending the program on close and records them so that closeConsoles closes them after
 * the test. Helpers find a console's frame by the end of its title and search its component tree.
 * They then act as the user: a typist thread fills the input field and fires Enter, menu items are
 * clicked, and file choosers are answered. Results are checked through APConsole's own methods and
 * the state of its widgets.
 */
package EldeVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives APConsole in real windows (under Xvfb), typing input as a user does while the test's own
 * thread is blocked in the read.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class APConsoleTest
{
   /**
    * Every console a test opened through keep, so that closeConsoles can close all of them.
    */
   private final List<APConsole> consoles = new ArrayList<>();

   /**
    * JUnit injects a new temporary directory here, which holds the input and save files the tests
    * create.
    */
   @TempDir
   Path dir;

   private APConsole open(String title)
   {
      return keep(new APConsole(title));
   }

   private APConsole keep(APConsole console)
   {
      // Closing a console here must never end the test JVM.
      console.setEndProgramOnExit(false);
      consoles.add(console);
      return console;
   }

   @AfterEach
   void closeConsoles()
   {
      // The empty invokeAndWait returns only after the event dispatch thread has run every event
      // queued before it.
      consoles.forEach(APConsole::close);
      onEdt(() -> {});
   }

   /**
    * Blocks until r has run on the event dispatch thread. Checked exceptions are wrapped, so
    * callers and lambdas need not declare them.
    */
   private static void onEdt(Runnable r)
   {
      try
      {
         SwingUtilities.invokeAndWait(r);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   private static boolean waitFor(BooleanSupplier condition)
   {
      // Polls up to 100 times at 100 ms, about 10 s in all, then checks once more. It returns the
      // result instead of failing, so the caller decides what to assert.
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
      {
         sleep(100);
      }
      return condition.getAsBoolean();
   }

   private static void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (InterruptedException e)
      {
         throw new RuntimeException(e);
      }
   }

   private static JFrame frame(String title)
   {
      for (Frame f : Frame.getFrames())
      {
         // A title such as "Console 3: Title" matches "Title". Frames that are no longer
         // displayable are skipped, so closed consoles from earlier tests never match.
         if (f.isDisplayable() && f.getTitle().endsWith(": " + title)) return (JFrame) f;
      }
      throw new AssertionError("no console titled " + title);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match)
   {
      // Depth-first search in component order that returns the first match, or null. Each cast is
      // guarded by isInstance.
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child) && match.test((T) child)) return (T) child;
         if (child instanceof Container)
         {
            T found = find((Container) child, type, match);
            if (found != null) return found;
         }
      }
      return null;
   }

   private static JTextField field(String title)
   {
      // Takes the first JTextField in the frame as the console's input field.
      return find(frame(title), JTextField.class, f -> true);
   }

   /**
    * Types each line into the console's input field once a read waits for it, and presses Enter.
    * An empty line is Enter in an empty field.
    */
   private static Thread type(String title, String... lines)
   {
      Thread typist = new Thread(() ->
      {
         JTextField field = field(title);
         for (String line : lines)
         {
            // An enabled, empty field means a read is waiting and the previous line has been
            // taken.
            waitFor(() -> field.isEnabled() && field.getText().isEmpty());
            onEdt(() -> field.setText(line));
            // Enter is pressed again while the read has not taken the line.
            do
            {
               onEdt(() ->
               {
                  // Calls each key listener directly with a KEY_TYPED '\n' event, instead of
                  // posting the event to the system queue.
                  for (KeyListener l : field.getKeyListeners())
                  {
                     l.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                           0, KeyEvent.VK_UNDEFINED, '\n'));
                  }
               });
               // The do-while presses Enter at least once, even for an empty line whose field is
               // already empty. The loop ends once the field has been cleared.
               sleep(700);
            }
            while (!field.getText().isEmpty());
         }
      });
      typist.start();
      return typist;
   }

   private static void typed(Thread typist) throws InterruptedException
   {
      // Waits up to 5 s for the typist; if it is still alive, it is stuck waiting for a read that
      // never came.
      typist.join(5000);
      assertFalse(typist.isAlive(), "not every typed line was read");
   }

   private static void clickMenu(String title, String item)
   {
      JFrame frame = frame(title);
      // Searches the popup of the first menu in the bar for the item with this exact text.
      AbstractButton button = find(frame.getJMenuBar().getMenu(0).getPopupMenu(),
            AbstractButton.class, b -> b.getText().equals(item));
      // invokeLater returns at once, so the caller can go on to answer a dialog the click may
      // open, even if the click blocks the event dispatch thread.
      SwingUtilities.invokeLater(button::doClick);
   }

   /** Picks the file in the open save dialog, types its path, then presses the named button. */
   private static void answerSaveDialog(File file, String buttonText)
   {
      assertTrue(waitFor(() -> chooser() != null));
      JFileChooser chooser = chooser();
      onEdt(() ->
      {
         // Both the selection and the name field are set, so the same file is chosen whichever of
         // them the chooser reads.
         chooser.setSelectedFile(file);
         find(chooser, JTextField.class, f -> true).setText(file.getPath());
         find(chooser, AbstractButton.class, b -> buttonText.equals(b.getText())).doClick();
      });
      // Waits for the chooser to go away, then drains the events the button queued.
      assertTrue(waitFor(() -> chooser() == null));
      onEdt(() -> {});
   }

   private static JFileChooser chooser()
   {
      for (Window w : Window.getWindows())
      {
         // Windows that are not showing are skipped, so a closed chooser is not found again.
         JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, f -> true) : null;
         if (c != null) return c;
      }
      return null;
   }

   @Test
   void opensTitledConsoleWithMenuOutputAndDisabledInput() throws Exception
   {
      APConsole console = open("Title");
      onEdt(() -> {});
      JFrame frame = frame("Title");
      // For a title of "Console 4: Title" the regex leaves "4".
      int n = Integer.parseInt(frame.getTitle().replaceAll("Console (\\d+): Title", "$1"));
      // N counts the consoles already open, this one among them.
      keep(new APConsole());
      assertEquals("Console " + (n + 1) + ": AP Computer Science Console",
            frame("AP Computer Science Console").getTitle());
      // The frame must be 500 by 500 pixels.
      assertEquals(500, frame.getWidth());
      assertEquals(500, frame.getHeight());
      assertEquals("Options", frame.getJMenuBar().getMenu(0).getText());
      assertTrue(find(frame, JScrollPane.class, p -> p.getViewport().getView() instanceof JTextArea)
            != null);
      assertTrue(find(frame, JLabel.class, l -> l.getText().trim().equals("User Input:")) != null);
      JTextField field = field("Title");
      // The input field is disabled until a read waits on it, and is disabled again once nextLine
      // returns.
      assertFalse(field.isEnabled());
      Thread typist = type("Title", "hi");
      assertEquals("hi", console.nextLine());
      typed(typist);
      assertFalse(field.isEnabled());
   }

   @Test
   void printAppendsAndKeepsTheEndInView()
   {
      APConsole console = open("Print");
      console.print("a");
      console.println(1);
      console.printf("%s=%d%n", "x", 2);
      // getText holds exactly what was printed: "a", then "1\n", then "x=2\n".
      assertEquals("a1\nx=2\n", console.getText());
      // One print, so the text area grows only after print has scrolled.
      console.print("line\n".repeat(60));
      JScrollBar bar = find(frame("Print"), JScrollPane.class, p -> true).getVerticalScrollBar();
      // The maximum must exceed the visible amount so that the text truly overflows. Value plus
      // visible amount equal to the maximum means the view is at the bottom.
      assertTrue(waitFor(() -> bar.getMaximum() > bar.getVisibleAmount()
            && bar.getValue() + bar.getVisibleAmount() == bar.getMaximum()));
   }

   @Test
   void readsTypedValuesEchoedAsParsed() throws Exception
   {
      APConsole console = open("Typed");
      // The first Enter, in an empty field, is ignored.
      Thread typist = type("Typed", "", "hello world", "7 8000000000 3 true word");
      // One typed line can feed several reads, and the leftover tokens are consumed without
      // another prompt.
      assertEquals("hello world", console.nextLine());
      assertEquals(7, console.nextInt());
      assertEquals(8000000000L, console.nextLong());
      assertEquals(3.0, console.nextDouble());
      assertTrue(console.nextBoolean());
      assertEquals("word", console.next());
      typed(typist);
      // Each value is echoed as it was parsed, so the typed "3" comes back as "3.0".
      assertEquals("hello world\n7\n8000000000\n3.0\ntrue\nword\n", console.getText());
      assertFalse(field("Typed").isEnabled());
   }

   @Test
   void checksPromptWhenNothingIsLeftAndAnswerForTheNextToken() throws Exception
   {
      APConsole console = open("Checks");
      Thread typist = type("Checks", "abc");
      // With nothing buffered, hasNextInt enables the field and waits. Once "abc" arrives, the
      // answer is false, but the token is kept.
      assertFalse(console.hasNextInt());
      typed(typist);
      // The token "abc" is still buffered, so these checks answer without prompting.
      assertTrue(console.hasNext());
      assertTrue(console.hasNextLine());
      assertFalse(console.hasNextLong());
      assertFalse(console.hasNextBoolean());
      assertFalse(console.hasNextDouble());
      assertEquals("abc", console.next());
      typist = type("Checks", "2.5");
      // The buffer is empty again, so this check prompts for a new line.
      assertTrue(console.hasNextDouble());
      typed(typist);
      assertEquals(2.5, console.nextDouble());
   }

   @Test
   void readsFromFileWithoutPromptsThenBackFromConsole() throws Exception
   {
      APConsole console = open("File");
      File file = Files.writeString(dir.resolve("in.txt"), "Ann Lee\n1 2 x\n").toFile();
      console.readFromFile(file);
      assertTrue(console.hasNextLine());
      assertEquals("Ann Lee", console.nextLine());
      assertTrue(console.hasNextInt());
      assertEquals(1, console.nextInt());
      // nextDouble accepts the token "2" and returns 2.0.
      assertEquals(2.0, console.nextDouble());
      assertFalse(console.hasNextBoolean());
      assertEquals("x", console.next());
      // At the end of the file these checks return false, and the input field is never enabled.
      assertFalse(console.hasNext());
      assertFalse(console.hasNextInt());
      assertFalse(console.hasNextDouble());
      assertFalse(field("File").isEnabled());
      // Switching back drops what the file had left.
      console.readFromFile(file);
      console.readFromConsole();
      Thread typist = type("File", "typed");
      // "typed" comes from the console, not "Ann" from the reopened file.
      assertEquals("typed", console.next());
      typed(typist);
      File missing = dir.resolve("none").toFile();
      // A file that does not exist makes readFromFile throw FileNotFoundException.
      assertThrows(FileNotFoundException.class, () -> console.readFromFile(missing));
   }

   @Test
   void saveTextWritesTheTranscriptOrReportsTheError() throws Exception
   {
      APConsole console = open("Save");
      console.println("a");
      console.println("b");
      File file = dir.resolve("out.txt").toFile();
      clickMenu("Save", "Save Text...");
      answerSaveDialog(file, "Save");
      String sep = System.lineSeparator();
      assertTrue(waitFor(() -> file.exists()));
      // The saved file uses the platform line separator, while getText uses "\n".
      assertEquals("a" + sep + "b" + sep, Files.readString(file.toPath()));
      File bad = dir.resolve("missing/out.txt").toFile();
      clickMenu("Save", "Save Text...");
      answerSaveDialog(bad, "Save");
      String error = "ERROR WRITING FILE TO " + bad.getAbsolutePath();
      // The parent directory does not exist, so the write fails and the error line is appended to
      // the console's output.
      assertTrue(waitFor(() -> console.getText().equals("a\nb\n" + error + "\n")));
   }

   @Test
   void saveTextCancelledAfterPickingAFileWritesNothing() throws Exception
   {
      APConsole console = open("Cancel");
      console.println("text");
      Path file = Files.writeString(dir.resolve("keep.txt"), "kept");
      clickMenu("Cancel", "Save Text...");
      answerSaveDialog(file.toFile(), "Cancel");
      // Cancel leaves the existing file's content as it was.
      assertEquals("kept", Files.readString(file));
      assertEquals("text\n", console.getText());
   }

   @Test
   void clearEmptiesTheOutput()
   {
      APConsole console = open("Clear");
      console.println("text");
      clickMenu("Clear", "Clear Console");
      // The click runs later on the event dispatch thread, so the test polls, while clearConsole
      // is checked at once.
      assertTrue(waitFor(() -> console.getText().isEmpty()));
      console.println("more");
      console.clearConsole();
      assertEquals("", console.getText());
   }

   @Test
   void fontAppliesToOutputAndInput()
   {
      APConsole console = open("Font");
      Font font = new Font(Font.MONOSPACED, Font.BOLD, 20);
      console.setTextFont(font);
      assertEquals(font, console.getTextFont());
      // The font set here must apply to both the output area and the input field.
      assertEquals(font, find(frame("Font"), JTextArea.class, a -> true).getFont());
      assertEquals(font, field("Font").getFont());
   }

   @Test
   void closingTheLastConsoleEndsTheProgramOnlyWhenAsked() throws Exception
   {
      APConsole console = open("Close");
      JFrame frame = frame("Close");
      console.close();
      // close disposes of the frame.
      assertFalse(frame.isDisplayable());
      // Exit status 0 means closing the console ended the child JVM. Status 3 means ExitMain
      // reached its own exit after the console had closed.
      assertEquals(0, runExitMain(true));
      assertEquals(3, runExitMain(false));
   }

   private static int runExitMain(boolean endProgramOnExit) throws Exception
   {
      String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
      // Runs ExitMain in the same java with the same class path. inheritIO sends the child's
      // output to this test's output.
      Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            ExitMain.class.getName(), String.valueOf(endProgramOnExit)).inheritIO().start();
      assertTrue(child.waitFor(20, TimeUnit.SECONDS));
      return child.exitValue();
   }
}
