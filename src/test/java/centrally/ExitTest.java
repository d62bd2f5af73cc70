package centrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rootagent.StandInRootAgent;

/**
 * Exit, the working folder's files and the log, in a process of their own: the program reads
 * proxy.txt (comments, blank lines and words after the IP), cm_customize.sets over default.sets,
 * cm_cfg.sets, and with log=true writes its output to cm_log.txt until Exit ends it.
 */
public class ExitTest {

  @Test
  public void exitDisconnectsEveryAgentClosesTheLogAndEndsTheProgram() throws Exception {
    File dir = Files.createTempDirectory("exit").toFile();
    File data = new File(dir, "agent.txt");
    Files.copy(new File(Fixture.RUN, "agent.txt").toPath(), data.toPath());
    Files.copy(new File(Fixture.RUN, "modellist.sets").toPath(), new File(dir, "modellist.sets").toPath());
    // Holds a comment, a blank line, and an address with leading spaces and trailing words. The
    // tab title must be the address alone.
    Files.write(new File(dir, "proxy.txt").toPath(), "// root agents\n\n  127.0.0.6  main site\n".getBytes());
    // Overrides productName from default.sets, which sets the title, and turns on the log.
    Files.write(new File(dir, "cm_customize.sets").toPath(), "productName=Custom Name\nlog=true\n".getBytes());
    // Expected back in the probe's output as red=1.
    Files.write(new File(dir, "cm_cfg.sets").toPath(), "mainBackgroundColor_R=1\n".getBytes());
    // A loopback address of its own, apart from Fixture's 127.0.0.7. The agent runs in this JVM,
    // while the program runs in the child process.
    StandInRootAgent agent = new StandInRootAgent("127.0.0.6", data);
    try {
      // Under Maven, surefire.test.class.path holds the test classpath; otherwise java.class.path
      // is used.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
          System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
          ExitProbe.class.getName()).directory(dir).inheritIO().start();
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      // 0 means Exit ended the process; 3 means the probe gave up waiting.
      assertEquals(0, p.exitValue());
    }
    finally {
      agent.close();
    }
    // With log=true the probe's own println lands here too, not on the inherited output.
    String log = new String(Files.readAllBytes(new File(dir, "cm_log.txt").toPath()));
    assertTrue(log, log.contains("title=Custom Name tabs=1:127.0.0.6 red=1\n"));
    // The disconnect must come just before the closing message, so the log is closed after every
    // agent.
    assertTrue(log, log.contains("disconnect 127.0.0.6\nApplication closed!!"));
  }
}
