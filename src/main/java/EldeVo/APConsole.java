package EldeVo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This class provides a user interface for inputting and printing to the console.
 */
public class APConsole
{
   private JFrame frame;
   private JTextArea output;
   private JTextField input;
   private JScrollPane scrollPane;
   private int lastKnownScrollSize = 0;
   private JMenuBar menu;
   private File inputFile;
   private volatile boolean isWaitingForInput;
   private Scanner reader;
   private boolean endProgramOnExit;
   private static int consoleCount = 0;

   public APConsole()
   {
      this("AP Computer Science Console");
   }

   /**
    * Creates a console with the specified title.
    */
   public APConsole(String title)
   {
      frame = new JFrame();
      output = new JTextArea("");
      input = new JTextField("");
      menu = new JMenuBar();
      reader = null;
      inputFile = null;
      isWaitingForInput = false;
      endProgramOnExit = true;
      frame.addWindowListener(new ConsoleListener());
      // The count rises only in windowOpened, so it does not yet include this console. The first
      // console is titled "Console 0: ...".
      frame.setTitle("Console " + consoleCount + ": " + title);
      frame.setSize(500, 500);
      // Disposing the window fires windowClosed. That is where the console count drops and the
      // program may exit.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      Container pane = frame.getContentPane();

      // Build options menu
      JMenu optionMenu = new JMenu("Options");
      JMenuItem saveMenu = new JMenuItem("Save Text...");
      saveMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            saveText();
         }
      });
      optionMenu.add(saveMenu);
      JMenuItem clearMenu = new JMenuItem("Clear Console");
      clearMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            clearConsole();
         }
      });
      optionMenu.add(clearMenu);
      menu.add(optionMenu);
      frame.setJMenuBar(menu);

      // Build output panel
      output.setEditable(false);
      scrollPane = new JScrollPane(output);
      scrollPane.getVerticalScrollBar().addAdjustmentListener(new ScrollListener());
      pane.add(scrollPane, BorderLayout.CENTER);

      // Build input panel
      JPanel inputPanel = new JPanel(new BorderLayout());
      JLabel inputLabel = new JLabel("User Input:    ");
      inputLabel.setSize(150, 75);
      inputPanel.add(inputLabel, BorderLayout.WEST);
      inputPanel.add(input, BorderLayout.CENTER);
      frame.add(inputPanel, BorderLayout.SOUTH);
      // Input stays disabled except while getUserInput is waiting.
      input.setEnabled(false);
      input.setSize(400, 75);
      input.addKeyListener(new TextListener());

      // Set font / make visible
      output.setFont(new Font("Lucida Console", Font.PLAIN, 12));
      input.setFont(new Font("Lucida Console", Font.PLAIN, 12));
      frame.setVisible(true);
   }

   /**
    * Close the console.
    */
   public void close()
   {
      frame.dispose();
   }

   /**
    * Get the display font of the text in this console.
    */
   public Font getTextFont()
   {
      return output.getFont();
   }

   /**
    * Set the display font of the text in this console.
    */
   public void setTextFont(Font f)
   {
      output.setFont(f);
      input.setFont(f);
   }

   /**
    * Returns whether the program will terminate when all consoles are closed.
    */
   public boolean getEndProgramOnExit()
   {
      return endProgramOnExit;
   }

   /**
    * Set whether the program will terminate when all consoles are closed.
    */
   public void setEndProgramOnExit(boolean b)
   {
      endProgramOnExit = b;
   }

   /**
    * Set the source of input to keyboard input.
    */
   public void readFromConsole()
   {
      if (inputFile != null)
      {
         // An empty scanner drops any tokens left from the file, so they are never read as
         // keyboard input. The next read then prompts the user. The file's scanner is closed.
         if (reader != null) reader.close();
         reader = new Scanner("");
      }
      inputFile = null;
   }

   /**
    * Set the source of input to a file.
    * 
    * @param inputFile
    *           is the file that you can input from.
    */
   public void readFromFile(File inputFile) throws FileNotFoundException
   {
      this.inputFile = inputFile;
      // The previous scanner is closed once the new file is open.
      Scanner previous = reader;
      reader = new Scanner(inputFile);
      if (previous != null) previous.close();
   }

   /**
    * Prints the given toString to the console
    */
   public void print(Object o)
   {
      // o.toString() is called, so a null argument throws NullPointerException.
      output.setText(output.getText() + o.toString());
      scrollToEnd();
   }

   /**
    * Prints the given toString and a newline to the console
    */
   public void println(Object o)
   {
      print(o.toString() + "\n");
   }

   /**
    * Formats the given text with the given arguments and prints it to the console. Refer to Java
    * String Format spec.
    */
   public void printf(String text, Object... args)
   {
      print(String.format(text, args));
   }

   /**
    * Prompts the user for input. The input is read and then printed.
    * 
    * @return the next line of input entered by the user, or read from file.
    */
   public String nextLine()
   {
      // The check uses hasNext rather than hasNextLine. A line ending left after nextInt therefore
      // triggers a prompt instead of returning an empty line.
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      String line = reader.nextLine();
      // Each value read is echoed, so the transcript shows the input.
      println(line);
      return line;
   }

   /**
    * Prompts the user for input. The input is read and then printed.
    * 
    * @return the next integer entered by the user, or in the file.
    */
   public int nextInt()
   {
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      int myInt = reader.nextInt();
      println(myInt);
      return myInt;
   }

   /**
    * Prompts the user for input. The input is read and then printed.
    * 
    * @return the next long entered by the user, or in the file.
    */
   public long nextLong()
   {
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      long myLong = reader.nextLong();
      println(myLong);
      return myLong;
   }

   /**
    * Prompts the user for input. The input is read and then printed.
    * 
    * @return the next double entered by the user.
    */
   public double nextDouble()
   {
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      double myDouble = reader.nextDouble();
      // The echo is the parsed value, so a typed "3" is shown as "3.0".
      println(myDouble);
      return myDouble;
   }

   /**
    * Prompts the user for input. The input is read and then printed.
    * 
    * @return the next boolean entered by the user, or in the file.
    */
   public boolean nextBoolean()
   {
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      boolean myBoolean = reader.nextBoolean();
      println(myBoolean);
      return myBoolean;
   }

   /**
    * Prompts the user for input. The input is read and then printed.
    * 
    * @return the next token entered by the user, or in the file.
    */
   public String next()
   {
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      String myToken = reader.next();
      println(myToken);
      return myToken;
   }

   /**
    * Check if there is another token
    */
   public boolean hasNext()
   {
      // When reading from a file, these checks never prompt the user. They return false once the
      // file is exhausted.
      if (inputFile != null)
      {
         return reader == null ? false : reader.hasNext();
      }
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      return reader.hasNext();
   }

   /**
    * Check if there is another line
    */
   public boolean hasNextLine()
   {
      if (inputFile != null)
      {
         return reader == null ? false : reader.hasNextLine();
      }
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      return reader.hasNextLine();
   }

   /**
    * Check if there is another int token
    */
   public boolean hasNextInt()
   {
      if (inputFile != null)
      {
         return reader == null ? false : reader.hasNextInt();
      }
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      return reader.hasNextInt();
   }

   /**
    * Check if there is another long token
    */
   public boolean hasNextLong()
   {
      if (inputFile != null)
      {
         return reader == null ? false : reader.hasNextLong();
      }
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      return reader.hasNextLong();
   }

   /**
    * Check if there is another double token
    */
   public boolean hasNextDouble()
   {
      if (inputFile != null)
      {
         return reader == null ? false : reader.hasNextDouble();
      }
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      return reader.hasNextDouble();
   }

   /**
    * Check if there is another boolean token
    */
   public boolean hasNextBoolean()
   {
      if (inputFile != null)
      {
         return reader == null ? false : reader.hasNextBoolean();
      }
      if (reader == null || !reader.hasNext())
      {
         addInputToScanner();
      }
      return reader.hasNextBoolean();
   }

   /**
    * Clears the console of all text.
    */
   public void clearConsole()
   {
      // The next scrollToEnd resets the recorded maximum to the smaller empty size.
      output.setText("");
      scrollToEnd();
   }

   /**
    * Prepare the reader to read for next input
    */
   private void addInputToScanner()
   {
      // In file mode no prompt is shown. A read past the end of the file then throws from the
      // Scanner, while the hasNext methods return false.
      if (inputFile != null) return;
      String currentText = "";
      if (reader != null && reader.hasNext())
      {
         while (reader.hasNextLine())
         {
            currentText += reader.nextLine() + "\n";
         }
      }
      // Unread lines from the current reader come before the new entry, so no buffered token is
      // lost. For example, leftover "5 6" plus a typed "7" gives a scanner over "5 6\n7". If only
      // whitespace is left, it is dropped.
      reader = new Scanner(currentText + getUserInput());
      inputFile = null;
   }

   /**
    * Prompts the user for input and then waits until input is received.
    * 
    * @return the input from the user
    */
   private String getUserInput()
   {
      input.setEnabled(true);
      input.requestFocusInWindow();
      isWaitingForInput = true;
      // This loop blocks the calling thread, checking every 500 ms until TextListener clears the
      // flag. It must not run on the Swing event thread, because the Enter key event could then
      // never arrive and the loop would never end.
      while (isWaitingForInput)
      {
         try
         {
            Thread.sleep(500);
         }
         catch (Exception e)
         {
            System.out.println("Thread would not sleep.");
         }
      }
      input.setEnabled(false);
      String text = input.getText();
      input.setText("");
      return text;
   }

   private void scrollToEnd()
   {
      // The maximum is recorded so ScrollListener can tell when the text area grows after this
      // call.
      lastKnownScrollSize = scrollPane.getVerticalScrollBar().getMaximum();
      scrollPane.getVerticalScrollBar().setValue(lastKnownScrollSize);
   }

   /**
    * Ends the wait for user input when Enter is typed in a non-empty input field.
    */
   private class TextListener implements KeyListener
   {
      public void keyReleased(KeyEvent e)
      {
      }

      public void keyPressed(KeyEvent e)
      {
      }

      public void keyTyped(KeyEvent e)
      {
         // Enter in an empty field is ignored, so every keyboard entry has at least one character.
         if (e.getKeyChar() == '\n' && !input.getText().equals(""))
         {
            isWaitingForInput = false;
         }
      }
   }

   private void saveText()
   {
      JFileChooser saveFileDialog = new JFileChooser();
      // Nothing is written unless a file was chosen and Save pressed; the chooser keeps a picked
      // file after Cancel.
      if (saveFileDialog.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
      File saveFile = saveFileDialog.getSelectedFile();
      if (saveFile == null) return;
      // Newlines are converted to the platform line separator, for example "\r\n" on Windows.
      String text = output.getText().replaceAll("\n", String.format("%n"));

      try
      {
         PrintWriter writer = new PrintWriter(saveFile);
         writer.print(text);
         writer.close();
      }
      catch (FileNotFoundException e)
      {
         // A write failure is reported in the console itself, not thrown.
         println("ERROR WRITING FILE TO " + saveFile.getAbsolutePath());
      }
   }

   /**
    * Returns the text contents of this console
    */
   public String getText()
   {
      return output.getText();
   }

   /**
    * This class listens for various changes in the window state of the console's frame.
    */
   private class ConsoleListener implements WindowListener
   {
      public void windowDeactivated(WindowEvent e)
      {
      }

      public void windowActivated(WindowEvent e)
      {
      }

      public void windowDeiconified(WindowEvent e)
      {
      }

      public void windowIconified(WindowEvent e)
      {
      }

      public void windowClosed(WindowEvent e)
      {
         consoleCount--;
         // The program exits only when the last open console closes and that console's
         // endProgramOnExit is true.
         if (consoleCount == 0 && endProgramOnExit)
         {
            System.exit(0);
         }
      }

      public void windowClosing(WindowEvent e)
      {
      }

      public void windowOpened(WindowEvent e)
      {
         consoleCount++;
      }
   }

   /**
    * Keeps the output scrolled to the end when its content grows.
    */
   private class ScrollListener implements AdjustmentListener
   {
      public void adjustmentValueChanged(AdjustmentEvent e)
      {
         // The scroll bar maximum can grow after setText returns, once layout catches up.
         // Scrolling again on growth keeps the newest text in view.
         if (scrollPane.getVerticalScrollBar().getMaximum() > lastKnownScrollSize)
         {
            scrollToEnd();
         }
      }
   }
}
