import java.io.File;
import java.io.FileNotFoundException;

import EldeVo.APConsole;

/**
 * A short program that uses APConsole in place of System.out and System.in. Given a file's path as
 * its argument, it reads the same input from that file.
 */
public class Example
{
   public static void main(String[] args) throws FileNotFoundException
   {
      APConsole console = new APConsole("Example");
      if (args.length > 0)
      {
         console.readFromFile(new File(args[0]));
      }
      console.println("What is your name?");
      String name = console.nextLine();
      console.println("Type whole numbers, then a word to end them:");
      int sum = 0;
      while (console.hasNextInt())
      {
         sum += console.nextInt();
      }
      String word = console.next();
      console.readFromConsole();
      console.printf("Hello, %s! The sum is %d and the last word was \"%s\".%n", name, sum, word);
      console.println("Close this window to end the program.");
   }
}
