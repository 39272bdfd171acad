package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes the bundled timetable of the app with the stand-in server's code: &lt;outDir&gt;/plandata,
 * the relation between two stations (numbers, names or ids) valid from today for the given number
 * of days (default 7), and &lt;outDir&gt;/stamp, which changes with it so that the app imports it.
 * Files are read below -Dstandin.root as by the server.
 *
 * java -cp target/classes standin.PlanGenerator &lt;outDir&gt; &lt;from&gt; &lt;to&gt; [days]
 */
public final class PlanGenerator {
	public static void main(String[] args) throws Exception {
		StandInServer.load();
		Object data = StandInServer.relation(args[1], args[2], "", "", Network.today(), args.length > 3 ? Integer.parseInt(args[3]) : 7);
		if (!(data instanceof byte[]))
			throw new IllegalArgumentException(args[1] + " -> " + args[2] + ": " + data);
		Path out = Paths.get(args[0]);
		Files.createDirectories(out);
		Files.write(out.resolve("plandata"), (byte[]) data);
		Files.write(out.resolve("stamp"), (Network.date(Network.today()) + " " + args[1] + " -> " + args[2] + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
