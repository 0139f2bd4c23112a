package EldeVo;

/**
 * Run by APConsoleTest in a child JVM: closes its only console, then goes on until it ends itself
 * with status 3. The argument is the console's endProgramOnExit.
 */
public class ExitMain
{
   public static void main(String[] args) throws Exception
   {
      APConsole console = new APConsole("Exit");
      console.setEndProgramOnExit(Boolean.parseBoolean(args[0]));
      console.close();
      Thread.sleep(3000);
      System.exit(3);
   }
}
