package dev.solvovo.reverie;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game client in ClientLauncherTest: writes how it was started to client-run.txt
 * in its working directory, and for a ban check records the character as banned in the status
 * file beside it, or exits with 3 for the character named Undecided. With --stay it keeps running
 * for a minute.
 */
public final class ReverieClient {
    public static void main(String[] args) throws Exception {
        List<String> run = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
        run.addAll(List.of(args));
        run.add("REVERIE_JAGEX_SESSION=" + System.getenv("REVERIE_JAGEX_SESSION"));
        run.add("REVERIE_PROXY=" + System.getenv("REVERIE_PROXY"));
        Files.write(Path.of("client-run.txt"), run);
        if (run.contains("--stay")) {
            Thread.sleep(60_000);
        }
        if (run.contains("--ban-check")) {
            if (run.contains("--display-name=Undecided")) {
                System.exit(3);
            }
            String character = run.stream().filter(arg -> arg.startsWith("--character=")).findFirst().orElseThrow()
                    .substring("--character=".length());
            Files.writeString(Path.of("").toAbsolutePath().getParent().resolve("character-status.json"),
                    "{\"" + character + "\":{\"status\":\"BANNED\",\"seenAt\":1,\"source\":\"test\"}}");
        }
    }
}
