package portal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the organisation's portal server, which can't be had here. It answers the commands
 * that HttpUtil sends (GET /btloader?cmd=COMMAND) on this machine, computing each answer from the
 * data file that it reads at start (users, organisations, units, persons), and keeps and prints each
 * remote assignment that it takes.
 *
 * Start: java -cp CLASSPATH portal.PortalServer stubs/portal/portal.json [PORT]
 */
public class PortalServer {
	public static final int DEFAULT_PORT = 8085;

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private HttpServer server;
	/** Every command received, in order. */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	/** Every assignment taken, as answered. */
	public final List<JsonNode> assignments = new CopyOnWriteArrayList<>();

	public PortalServer(Path dataFile) throws IOException {
		data = mapper.readTree(dataFile.toFile());
	}

	public static void main(String[] args) throws IOException {
		new PortalServer(Path.of(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/btloader", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String command = URLDecoder.decode(query.replaceFirst("^cmd=", ""), StandardCharsets.UTF_8);
			byte[] body = answer(command).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Portal stand-in on http://localhost:" + port + "/btloader");
	}

	public void stop() {
		server.stop(0);
	}

	private String answer(String command) {
		commands.add(command);
		String[] verbAndArgs = command.split("-", 2);
		String args = verbAndArgs.length > 1 ? verbAndArgs[1] : "";
		switch (verbAndArgs[0]) {
		case "logon_new":
			return logon(args.split("\\|", 2));
		case "funit":
			return findUnit(args.split("\\|", 2));
		case "sremote":
		case "premote":
			return assign(verbAndArgs[0].equals("sremote"), args.split("\\|", -1));
		default:
			return "Error : unknown command " + verbAndArgs[0];
		}
	}

	/** USER|PASSWORD: the user's organisations, without their units. */
	private String logon(String[] args) {
		for (JsonNode user : data.get("users")) {
			if (args.length == 2 && user.get("username").asText().equals(args[0])
					&& user.get("password").asText().equals(args[1])) {
				ObjectNode answer = mapper.createObjectNode();
				ArrayNode orgs = answer.putArray("orgs");
				for (JsonNode orgId : user.get("orgs")) {
					ObjectNode org = find(data.get("orgs"), "orgId", orgId.asText()).deepCopy();
					org.putArray("units");
					orgs.add(org);
				}
				return answer.toString();
			}
		}
		return "Error logging on";
	}

	/** ORGID|UNITCODE: the organisation with the unit of that resident code, if it has one. */
	private String findUnit(String[] args) {
		JsonNode org = find(data.get("orgs"), "orgId", args[0]);
		if (org == null) {
			return "Error : Organisation " + args[0] + " not found";
		}
		ObjectNode answer = org.deepCopy();
		ArrayNode units = answer.putArray("units");
		for (JsonNode unit : org.get("units")) {
			if (args.length == 2 && unit.get("residentCode").asText().equals(args[1])) {
				units.add(unit);
			}
		}
		return answer.toString();
	}

	/** ORGID|SERIAL|REMOTEID for the store, PERSONID|SERIAL|REMOTEID for a tenant. */
	private String assign(boolean store, String[] args) {
		JsonNode owner = store ? find(data.get("orgs"), "orgId", args[0]) : null;
		for (JsonNode org : data.get("orgs")) {
			for (JsonNode unit : org.get("units")) {
				if (!store && owner == null) {
					owner = find(unit.get("persons"), "personId", args[0]);
				}
			}
		}
		if (owner == null) {
			return "Error : " + (store ? "Organisation " : "Person ") + args[0] + " not found";
		}
		if (args.length != 3 || args[1].isEmpty() || args[2].isEmpty()) {
			return "Error : serial number and remote id are needed";
		}
		ObjectNode assignment = mapper.createObjectNode();
		assignment.set(store ? "orgId" : "personId", owner.get(store ? "orgId" : "personId"));
		assignment.put("serial", args[1]);
		assignment.put("remoteId", args[2]);
		assignments.add(assignment);
		System.out.println("Assigned remote " + assignment);
		return assignment.toString();
	}

	private static JsonNode find(Iterable<JsonNode> nodes, String idField, String id) {
		for (JsonNode node : nodes) {
			if (node.get(idField).asText().equals(id)) {
				return node;
			}
		}
		return null;
	}
}
