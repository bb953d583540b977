/*
 * Provides the client side of a line-based JSON protocol for managing a remote server's DLC,
 * updates, files, RCON settings and configuration over plain TCP sockets. Each public operation
 * opens its own socket through openSocket, runs the sendHello handshake, sends one typed request
 * (or a short series of them) and reads replies until it can return, and the socket closes when
 * the call ends. The overloads without player arguments fill in the name and UUID from
 * CrossPlatformRuntime. Connection errors, timeouts and rejected logins surface as IOException,
 * while a missing or mismatched reply usually becomes null or false. Uploads are sent as Base64
 * chunks between an init and a finish message, and downloads are written to a ".part" file before
 * being moved into place.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DlcServerConnection {
	/**
	 * Shared by every method, both to parse each reply line and to build the request line. Gson
	 * instances are thread-safe, so concurrent calls can share it. The default builder emits
	 * compact single-line JSON, which the newline framing in writeLine depends on.
	 */
	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * Sets how many raw bytes go into each upload chunk before Base64 encoding: 65536 bytes become
	 * 87384 characters on the wire. The same size is used for the copy buffer when building zip
	 * entries.
	 */
	private static final int CHUNK_SIZE = 64 * 1024;

	/**
	 * Holds the reply to the "apply" request from applyChangesWithResponse. Both flags are false
	 * when the reply omits them.
	 */
	public static final class ApplyResponse {
		public boolean ok;
		public boolean requiresRestart;
	}

	/**
	 * Holds the reply to an update apply or rollback. Only applyUpdate fills missing and
	 * missingPaths.
	 */
	public static final class UpdateResponse {
		public boolean ok;
		public boolean missing;
		public String message;
		/**
		 * Starts as an immutable empty list, so callers can iterate it without a null check even
		 * when the reply has no "missing" array. Do not add to it in place.
		 */
		public List<String> missingPaths = List.of();
	}

	/**
	 * Convenience overload that identifies the request with the local player's name and UUID.
	 */
	public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchServerInfo(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Performs hello, then sends "list" and turns the reply into a DlcServerInfo. Returns null
	 * when there is no reply or when the reply type is not "list".
	 */
	public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		// try-with-resources closes the socket, and with it both streams, on every return and on
		// every exception.
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			// sendHello either returns true or throws, so an authentication failure reaches the
			// caller as an IOException carrying "auth_failed:<reason>".
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}

			JsonObject listReq = new JsonObject();
			listReq.addProperty("type", "list");
			writeLine(writer, listReq);
			// Blocks for at most timeoutMs because openSocket set SO_TIMEOUT. When it expires, a
			// SocketTimeoutException (an IOException) propagates to the caller.
			JsonObject response = readObject(reader);
			if (response == null) {
				return null;
			}
			// Checking the reply type guards against reading a reply meant for a different request
			// type on the same stream.
			if (!response.has("type") || !"list".equals(response.get("type").getAsString())) {
				return null;
			}

			DlcServerInfo info = new DlcServerInfo();
			info.baseVersion = getString(response, "base");
			info.dlcVersion = getString(response, "dlc");
			// getInt turns an absent or non-numeric field into 0, so a count of 0 can mean either
			// "none" or "not reported".
			info.remoteMissing = getInt(response, "remoteMissing");
			info.requiredMissing = getInt(response, "requiredMissing");
			// A missing hasRequired field counts as false here and may be corrected just below.
			info.hasRequired = response.has("hasRequired") && response.get("hasRequired").getAsBoolean();
			info.modpackUrl = getString(response, "modpackUrl");
			info.updateGithubRepo = getString(response, "updateGithubRepo");
			// A positive requiredMissing count forces hasRequired to true even when the flag says
			// otherwise. For example, hasRequired false with requiredMissing 3 ends up true.
			if (!info.hasRequired && info.requiredMissing > 0) {
				info.hasRequired = true;
			}
			// A reply without an "items" array yields an empty list rather than null, so callers
			// can tell "no items" apart from "no valid reply".
			List<DlcServerItem> items = new ArrayList<>();
			if (response.has("items") && response.get("items").isJsonArray()) {
				response.getAsJsonArray("items").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					// Entries that are not objects are skipped above. Gson maps the JSON object's
					// fields onto DlcServerItem by field name.
					DlcServerItem item = GSON.fromJson(element, DlcServerItem.class);
					if (item != null) {
						items.add(item);
					}
				});
			}
			info.items = items;
			return info;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean downloadMissingRemote(DlcServerEntry entry, int timeoutMs) throws IOException {
		return downloadMissingRemote(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "remote_download" and reports the reply's ok flag. Unlike most requests, the reply
	 * type is not checked, so any reply object with ok true counts as success.
	 */
	public static boolean downloadMissingRemote(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "remote_download");
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null) {
				return false;
			}
			// An absent ok field counts as failure.
			return response.has("ok") && response.get("ok").getAsBoolean();
		}
	}

	/**
	 * Sends "remote_list" with the client language and collects DlcServerRemoteItem entries.
	 * Returns null for no reply or a wrong type, and an empty list when there is no items array.
	 */
	public static List<DlcServerRemoteItem> fetchRemoteMissingList(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "remote_list");
			// addLang adds the language code only when the platform reports a non-blank one.
			addLang(request);
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			// Each condition is evaluated in order, so get("type") is only read after has("type")
			// succeeds.
			if (response == null || !response.has("type") || !"remote_list".equals(response.get("type").getAsString())) {
				return null;
			}
			List<DlcServerRemoteItem> items = new ArrayList<>();
			if (response.has("items") && response.get("items").isJsonArray()) {
				response.getAsJsonArray("items").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					DlcServerRemoteItem item = GSON.fromJson(element, DlcServerRemoteItem.class);
					if (item != null) {
						items.add(item);
					}
				});
			}
			return items;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static List<DlcServerRemoteItem> fetchRemoteMissingList(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchRemoteMissingList(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Asks the server to start downloading the given keys and returns the status object it sends
	 * back. Returns null when the reply is missing, has the wrong type, or has no "status" object.
	 */
	public static DlcServerRemoteStatus startRemoteDownload(DlcServerEntry entry, int timeoutMs, List<String> keys, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "remote_download_start");
			addLang(request);
			// A null or empty list leaves out the "keys" field entirely. A non-empty list whose
			// entries are all null or blank still sends an empty "keys" array, which the server
			// receives as a different message.
			if (keys != null && !keys.isEmpty()) {
				JsonArray arr = new JsonArray();
				for (String key : keys) {
					if (key == null || key.isBlank()) {
						continue;
					}
					arr.add(key);
				}
				request.add("keys", arr);
			}
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"remote_download_start".equals(response.get("type").getAsString())) {
				return null;
			}
			// The status is parsed only when it is a JSON object. A status of any other shape
			// gives null, just as a missing one does.
			if (response.has("status") && response.get("status").isJsonObject()) {
				return GSON.fromJson(response.get("status"), DlcServerRemoteStatus.class);
			}
			return null;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerRemoteStatus startRemoteDownload(DlcServerEntry entry, int timeoutMs, List<String> keys) throws IOException {
		return startRemoteDownload(entry, timeoutMs, keys, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Polls the state of a remote download started with startRemoteDownload, using the same type
	 * check and status parsing as that method.
	 */
	public static DlcServerRemoteStatus fetchRemoteDownloadStatus(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "remote_download_status");
			addLang(request);
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"remote_download_status".equals(response.get("type").getAsString())) {
				return null;
			}
			if (response.has("status") && response.get("status").isJsonObject()) {
				return GSON.fromJson(response.get("status"), DlcServerRemoteStatus.class);
			}
			return null;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerRemoteStatus fetchRemoteDownloadStatus(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchRemoteDownloadStatus(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "required_list" with the language code and maps each object in "items" to
	 * DlcServerRequiredItem. Non-object entries are dropped.
	 */
	public static List<DlcServerRequiredItem> fetchRequiredList(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "required_list");
			addLang(request);
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"required_list".equals(response.get("type").getAsString())) {
				return null;
			}
			List<DlcServerRequiredItem> items = new ArrayList<>();
			if (response.has("items") && response.get("items").isJsonArray()) {
				response.getAsJsonArray("items").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					DlcServerRequiredItem item = GSON.fromJson(element, DlcServerRequiredItem.class);
					if (item != null) {
						items.add(item);
					}
				});
			}
			return items;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static List<DlcServerRequiredItem> fetchRequiredList(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchRequiredList(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Starts a required-content download for the given ids and returns the server's initial
	 * DlcServerRequiredStatus, or null when the reply does not match.
	 */
	public static DlcServerRequiredStatus startRequiredDownload(DlcServerEntry entry, int timeoutMs, List<String> ids, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "required_download_start");
			addLang(request);
			// Filters the ids the same way as the keys in startRemoteDownload: null or blank ids
			// are skipped, and the field is omitted only when the list itself is null or empty.
			if (ids != null && !ids.isEmpty()) {
				JsonArray arr = new JsonArray();
				for (String id : ids) {
					if (id == null || id.isBlank()) {
						continue;
					}
					arr.add(id);
				}
				request.add("ids", arr);
			}
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"required_download_start".equals(response.get("type").getAsString())) {
				return null;
			}
			if (response.has("status") && response.get("status").isJsonObject()) {
				return GSON.fromJson(response.get("status"), DlcServerRequiredStatus.class);
			}
			return null;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerRequiredStatus startRequiredDownload(DlcServerEntry entry, int timeoutMs, List<String> ids) throws IOException {
		return startRequiredDownload(entry, timeoutMs, ids, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Polls the required-download status. The request carries only its type and language.
	 */
	public static DlcServerRequiredStatus fetchRequiredDownloadStatus(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "required_download_status");
			addLang(request);
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"required_download_status".equals(response.get("type").getAsString())) {
				return null;
			}
			if (response.has("status") && response.get("status").isJsonObject()) {
				return GSON.fromJson(response.get("status"), DlcServerRequiredStatus.class);
			}
			return null;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerRequiredStatus fetchRequiredDownloadStatus(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchRequiredDownloadStatus(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "required_download_cancel" with no language or ids and returns the reply's "canceled"
	 * flag, not an "ok" flag.
	 */
	public static boolean cancelRequiredDownload(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "required_download_cancel");
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"required_download_cancel".equals(response.get("type").getAsString())) {
				return false;
			}
			// A matching reply without "canceled" counts as not canceled.
			return response.has("canceled") && response.get("canceled").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean cancelRequiredDownload(DlcServerEntry entry, int timeoutMs) throws IOException {
		return cancelRequiredDownload(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "required_uninstall" with the filtered ids. No language code is added to this request.
	 * Returns the reply's ok flag once the reply type matches.
	 */
	public static boolean uninstallRequired(DlcServerEntry entry, int timeoutMs, List<String> ids, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "required_uninstall");
			if (ids != null && !ids.isEmpty()) {
				JsonArray arr = new JsonArray();
				for (String id : ids) {
					if (id == null || id.isBlank()) {
						continue;
					}
					arr.add(id);
				}
				request.add("ids", arr);
			}
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"required_uninstall".equals(response.get("type").getAsString())) {
				return false;
			}
			return response.has("ok") && response.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean uninstallRequired(DlcServerEntry entry, int timeoutMs, List<String> ids) throws IOException {
		return uninstallRequired(entry, timeoutMs, ids, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Same request shape as uninstallRequired but with type "required_apply". Null or blank ids
	 * are skipped, and the "ids" field is absent for a null or empty list.
	 */
	public static boolean applyRequired(DlcServerEntry entry, int timeoutMs, List<String> ids, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "required_apply");
			if (ids != null && !ids.isEmpty()) {
				JsonArray arr = new JsonArray();
				for (String id : ids) {
					if (id == null || id.isBlank()) {
						continue;
					}
					arr.add(id);
				}
				request.add("ids", arr);
			}
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"required_apply".equals(response.get("type").getAsString())) {
				return false;
			}
			return response.has("ok") && response.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean applyRequired(DlcServerEntry entry, int timeoutMs, List<String> ids) throws IOException {
		return applyRequired(entry, timeoutMs, ids, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Reduces the full ApplyResponse to its ok flag. A null response, from no reply or a failed
	 * step, becomes false, and requiresRestart is dropped.
	 */
	public static boolean applyChanges(DlcServerEntry entry, int timeoutMs, List<DlcServerItem> items) throws IOException {
		ApplyResponse response = applyChangesWithResponse(entry, timeoutMs, items, currentPlayerName(), currentPlayerUuid());
		return response != null && response.ok;
	}

	/**
	 * Same reduction to a boolean as above, with an explicit player identity.
	 */
	public static boolean applyChanges(DlcServerEntry entry, int timeoutMs, List<DlcServerItem> items, String playerName, String playerUuid) throws IOException {
		ApplyResponse response = applyChangesWithResponse(entry, timeoutMs, items, playerName, playerUuid);
		return response != null && response.ok;
	}

	/**
	 * Sends one "set" request per item on a single connection, then one "apply", and returns both
	 * flags from the apply reply. Returns null as soon as any reply is missing.
	 */
	public static ApplyResponse applyChangesWithResponse(DlcServerEntry entry, int timeoutMs, List<DlcServerItem> items, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}

			// A null items list skips straight to "apply", which applies whatever is already
			// staged on the server.
			if (items != null) {
				for (DlcServerItem item : items) {
					if (item == null) {
						continue;
					}
					JsonObject setReq = new JsonObject();
					setReq.addProperty("type", "set");
					setReq.addProperty("id", item.id);
					setReq.addProperty("enabled", item.enabled);
					writeLine(writer, setReq);
					// Each "set" waits for its own reply before the next is sent, keeping requests
					// and replies paired one-to-one on the stream. Only the presence of a reply is
					// checked, not its content.
					JsonObject setResp = readObject(reader);
					if (setResp == null) {
						return null;
					}
				}
			}

			// The "apply" request is sent last, after every "set" reply has been read.
			JsonObject applyReq = new JsonObject();
			applyReq.addProperty("type", "apply");
			writeLine(writer, applyReq);
			JsonObject applyResp = readObject(reader);
			if (applyResp == null) {
				return null;
			}
			ApplyResponse response = new ApplyResponse();
			response.ok = applyResp.has("ok") && applyResp.get("ok").getAsBoolean();
			// Both flags default to false when absent, so a reply lacking requiresRestart reads as
			// "no restart needed".
			response.requiresRestart = applyResp.has("requiresRestart") && applyResp.get("requiresRestart").getAsBoolean();
			return response;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static ApplyResponse applyChangesWithResponse(DlcServerEntry entry, int timeoutMs, List<DlcServerItem> items) throws IOException {
		return applyChangesWithResponse(entry, timeoutMs, items, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "server_restart" and returns the reply's ok flag without checking the reply type.
	 */
	public static boolean restartServer(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "server_restart");
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			return response != null && response.has("ok") && response.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean restartServer(DlcServerEntry entry, int timeoutMs) throws IOException {
		return restartServer(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Downloads one remote file into target. After an accepted "file_download_init", the server
	 * streams "file_download_chunk" lines until a "file_download_finish" line. The bytes go to a
	 * ".part" sibling that replaces target only when the finish reports ok.
	 */
	public static boolean downloadFile(DlcServerEntry entry, int timeoutMs, String path, Path target, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject request = new JsonObject();
			request.addProperty("type", "file_download_init");
			// A null path is sent as an empty string, not left out.
			request.addProperty("path", path == null ? "" : path);
			writeLine(writer, request);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"file_download_init".equals(response.get("type").getAsString())) {
				return false;
			}
			// Both the type and the ok flag must pass before any local file is touched, so a
			// rejected download leaves no directories or partial file behind.
			if (!response.has("ok") || !response.get("ok").getAsBoolean()) {
				return false;
			}
			// getParent is null for a single-segment relative path, and in that case no
			// directories are created.
			Path parent = target.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// For target "mods/a.jar" the temporary file is "mods/a.jar.part". An existing ".part"
			// file is truncated by newOutputStream.
			Path temp = target.resolveSibling(target.getFileName().toString() + ".part");
			boolean ok = false;
			// The output stream is closed before the move or delete below, so the finished file is
			// fully flushed when it is renamed.
			try (OutputStream out = Files.newOutputStream(temp)) {
				while (true) {
					// End of stream, a blank line or a line without "type" ends the loop with ok
					// still false.
					JsonObject chunk = readObject(reader);
					if (chunk == null || !chunk.has("type")) {
						break;
					}
					String type = chunk.get("type").getAsString();
					// Each chunk is Base64 text, decoded and appended in arrival order. A chunk
					// with missing or blank data adds nothing.
					if ("file_download_chunk".equals(type)) {
						String data = chunk.has("data") ? chunk.get("data").getAsString() : "";
						if (data != null && !data.isBlank()) {
							byte[] decoded = Base64.getDecoder().decode(data);
							out.write(decoded);
						}
						continue;
					}
					// Only the finish line decides success. Lines of any other type are ignored
					// and the loop keeps reading.
					if ("file_download_finish".equals(type)) {
						ok = chunk.has("ok") && chunk.get("ok").getAsBoolean();
						break;
					}
				}
			} catch (IOException ignored) {
				ok = false;
			}
			// REPLACE_EXISTING lets the download overwrite an earlier copy of the target in one
			// move.
			if (ok) {
				Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
				return true;
			}
			// Failure to delete the ".part" file is ignored, so the method still returns false.
			try {
				Files.deleteIfExists(temp);
			} catch (IOException ignored) {
			}
			return false;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean downloadFile(DlcServerEntry entry, int timeoutMs, String path, Path target) throws IOException {
		return downloadFile(entry, timeoutMs, path, target, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static List<DlcServerUpdateInfo> fetchUpdates(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchUpdates(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "update_list" and maps each object in "updates" to DlcServerUpdateInfo. Returns null
	 * for no reply or a wrong type, and an empty list when the array is absent.
	 */
	public static List<DlcServerUpdateInfo> fetchUpdates(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject listReq = new JsonObject();
			listReq.addProperty("type", "update_list");
			writeLine(writer, listReq);
			JsonObject response = readObject(reader);
			if (response == null) {
				return null;
			}
			if (!response.has("type") || !"update_list".equals(response.get("type").getAsString())) {
				return null;
			}
			List<DlcServerUpdateInfo> updates = new ArrayList<>();
			if (response.has("updates") && response.get("updates").isJsonArray()) {
				response.getAsJsonArray("updates").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					DlcServerUpdateInfo info = GSON.fromJson(element, DlcServerUpdateInfo.class);
					if (info != null) {
						updates.add(info);
					}
				});
			}
			return updates;
		}
	}

	/**
	 * Sends "update_state" and builds a DlcServerUpdateState from the version strings, the history
	 * array and the updates array. Any field missing from the reply leaves the matching string
	 * null or the matching list empty.
	 */
	public static DlcServerUpdateState fetchUpdateState(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "update_state");
			writeLine(writer, req);
			JsonObject response = readObject(reader);
			if (response == null || !response.has("type") || !"update_state".equals(response.get("type").getAsString())) {
				return null;
			}
			DlcServerUpdateState state = new DlcServerUpdateState();
			state.baseVersion = getString(response, "base");
			state.dlcVersion = getString(response, "dlc");
			state.rollbackFrom = getString(response, "rollbackFrom");
			state.modpackUrl = getString(response, "modpackUrl");
			state.updateGithubRepo = getString(response, "updateGithubRepo");
			// History entries use DlcUpdateMeta, while the pending updates below use
			// DlcServerUpdateInfo. Each array is parsed independently, and non-object entries are
			// skipped.
			List<DlcUpdateMeta> history = new ArrayList<>();
			if (response.has("history") && response.get("history").isJsonArray()) {
				response.getAsJsonArray("history").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					DlcUpdateMeta meta = GSON.fromJson(element, DlcUpdateMeta.class);
					if (meta != null) {
						history.add(meta);
					}
				});
			}
			state.history = history;

			// Always assigned, so state.updates is never null on a non-null return.
			List<DlcServerUpdateInfo> updates = new ArrayList<>();
			if (response.has("updates") && response.get("updates").isJsonArray()) {
				response.getAsJsonArray("updates").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					DlcServerUpdateInfo info = GSON.fromJson(element, DlcServerUpdateInfo.class);
					if (info != null) {
						updates.add(info);
					}
				});
			}
			state.updates = updates;
			return state;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerUpdateState fetchUpdateState(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchUpdateState(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "update_apply" with whichever of the four version strings are non-blank and reports
	 * ok, missing, message and missingPaths from the reply. The reply type is not checked.
	 */
	public static UpdateResponse applyUpdate(DlcServerEntry entry, int timeoutMs, String baseOld, String dlcOld, String baseNew, String dlcNew, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject applyReq = new JsonObject();
			applyReq.addProperty("type", "update_apply");
			// Null or blank versions are left out of the request rather than sent as empty
			// strings. The call with every version blank sends the same request as applyUpdates.
			if (baseOld != null && !baseOld.isBlank()) {
				applyReq.addProperty("baseOld", baseOld);
			}
			if (dlcOld != null && !dlcOld.isBlank()) {
				applyReq.addProperty("dlcOld", dlcOld);
			}
			if (baseNew != null && !baseNew.isBlank()) {
				applyReq.addProperty("baseNew", baseNew);
			}
			if (dlcNew != null && !dlcNew.isBlank()) {
				applyReq.addProperty("dlcNew", dlcNew);
			}
			writeLine(writer, applyReq);
			JsonObject response = readObject(reader);
			if (response == null) {
				return null;
			}
			UpdateResponse result = new UpdateResponse();
			result.ok = response.has("ok") && response.get("ok").getAsBoolean();
			// missing is true when "missing" is an array, even an empty one, or a boolean true.
			// For {"ok":false,"missing":["mods/a.jar"]}, missing is true and missingPaths is
			// ["mods/a.jar"].
			result.missing = response.has("missing") && (response.get("missing").isJsonArray() || response.get("missing").getAsBoolean());
			result.message = getString(response, "message");
			// A boolean "missing" leaves missingPaths as the empty default. Only primitive array
			// entries are kept, converted to strings.
			if (response.has("missing") && response.get("missing").isJsonArray()) {
				List<String> missing = new ArrayList<>();
				response.getAsJsonArray("missing").forEach(element -> {
					if (element.isJsonPrimitive()) {
						missing.add(element.getAsString());
					}
				});
				result.missingPaths = missing;
			}
			return result;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static UpdateResponse applyUpdate(DlcServerEntry entry, int timeoutMs, String baseOld, String dlcOld, String baseNew, String dlcNew) throws IOException {
		return applyUpdate(entry, timeoutMs, baseOld, dlcOld, baseNew, dlcNew, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "update_rollback" with the target version and returns ok and message. missing and
	 * missingPaths keep their defaults.
	 */
	public static UpdateResponse rollbackUpdate(DlcServerEntry entry, int timeoutMs, String targetVersion, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "update_rollback");
			// A null target version is sent as an empty string.
			req.addProperty("target", targetVersion == null ? "" : targetVersion);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			if (resp == null) {
				return null;
			}
			UpdateResponse result = new UpdateResponse();
			result.ok = resp.has("ok") && resp.get("ok").getAsBoolean();
			result.message = getString(resp, "message");
			return result;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static UpdateResponse rollbackUpdate(DlcServerEntry entry, int timeoutMs, String targetVersion) throws IOException {
		return rollbackUpdate(entry, timeoutMs, targetVersion, currentPlayerName(), currentPlayerUuid());
	}

	public static boolean importUpdatePackage(DlcServerEntry entry, int timeoutMs, Path source, String playerName, String playerUuid) throws IOException {
		if (source == null || !Files.exists(source)) {
			return false;
		}
		// fetchServerConfig may return null, and getDlcRootFromConfig turns that into "", which
		// falls back to "DLC" below.
		JsonObject config = fetchServerConfig(entry, timeoutMs, playerName, playerUuid);
		String dlcRoot = getDlcRootFromConfig(config);
		if (dlcRoot == null || dlcRoot.isBlank()) {
			dlcRoot = "DLC";
		}
		// Backslashes become forward slashes and a trailing slash is added. For example, a root of
		// "games\DLC" with source "pack.zip" gives "games/DLC/update/pack.zip", and a missing root
		// gives "DLC/update/pack.zip".
		String normalizedRoot = dlcRoot.replace("\\", "/");
		if (!normalizedRoot.endsWith("/")) {
			normalizedRoot = normalizedRoot + "/";
		}
		String targetPath = normalizedRoot + "update/" + source.getFileName();
		// The import request is only sent after the upload's finish reply reports ok.
		if (!uploadFile(entry, timeoutMs, targetPath, source, playerName, playerUuid)) {
			return false;
		}
		// Opens a new connection with a fresh handshake, because uploadFile has already closed its
		// own.
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "update_import");
			req.addProperty("path", targetPath);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean importUpdatePackage(DlcServerEntry entry, int timeoutMs, Path source) throws IOException {
		return importUpdatePackage(entry, timeoutMs, source, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "update_import_url" carrying the URL and an optional file name. No package bytes are
	 * sent from this side, and the result is the reply's ok flag.
	 */
	public static boolean importUpdatePackageFromUrl(DlcServerEntry entry, int timeoutMs, String url, String fileName, String playerName, String playerUuid) throws IOException {
		if (url == null || url.isBlank()) {
			return false;
		}
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "update_import_url");
			req.addProperty("url", url);
			// A blank file name is left out of the request instead of sent empty.
			if (fileName != null && !fileName.isBlank()) {
				req.addProperty("fileName", fileName);
			}
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean importUpdatePackageFromUrl(DlcServerEntry entry, int timeoutMs, String url, String fileName) throws IOException {
		return importUpdatePackageFromUrl(entry, timeoutMs, url, fileName, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean applyUpdates(DlcServerEntry entry, int timeoutMs) throws IOException {
		return applyUpdates(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends a bare "update_apply" with no version fields and reduces the reply to its ok flag.
	 */
	public static boolean applyUpdates(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject applyReq = new JsonObject();
			applyReq.addProperty("type", "update_apply");
			writeLine(writer, applyReq);
			JsonObject response = readObject(reader);
			if (response == null) {
				return false;
			}
			return response.has("ok") && response.get("ok").getAsBoolean();
		}
	}

	/**
	 * Targets-only push that passes no file list, so only the dlc and config selections in targets
	 * shape the zip.
	 */
	public static boolean push(DlcServerEntry entry, int timeoutMs, List<String> targets, String mode, String playerName, String playerUuid) throws IOException {
		return push(entry, timeoutMs, targets, null, mode, playerName, playerUuid);
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean push(DlcServerEntry entry, int timeoutMs, List<String> targets, String mode) throws IOException {
		return push(entry, timeoutMs, targets, mode, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Zips the selected local content, then streams it on one connection as "push_init", a series
	 * of "push_chunk" lines and "push_finish", all tagged with one random transfer id. The
	 * temporary zip is deleted in every case once it has been built.
	 */
	public static boolean push(DlcServerEntry entry, int timeoutMs, List<String> targets, List<String> files, String mode, String playerName, String playerUuid) throws IOException {
		// buildPushZip returns null only when both targets and files are null or empty, so nothing
		// is sent in that case.
		Path zipPath = buildPushZip(targets, files);
		if (zipPath == null) {
			return false;
		}
		// The random UUID ties every chunk and the finish line to this one transfer.
		String transferId = UUID.randomUUID().toString();
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject init = new JsonObject();
			init.addProperty("type", "push_init");
			init.addProperty("id", transferId);
			init.addProperty("mode", mode);
			// The raw targets list is sent as-is, including values that did not add anything to
			// the zip.
			init.add("targets", GSON.toJsonTree(targets));
			if (files != null && !files.isEmpty()) {
				init.add("paths", GSON.toJsonTree(files));
			}
			// The zip's byte size before Base64 encoding, taken after the zip stream has been
			// closed.
			init.addProperty("size", Files.size(zipPath));
			writeLine(writer, init);
			JsonObject initResp = readObject(reader);
			// If the server rejects the init, no chunks are sent and the finally block still
			// removes the zip.
			if (initResp == null || !initResp.has("ok") || !initResp.get("ok").getAsBoolean()) {
				return false;
			}
			// Chunks are written back to back without waiting for per-chunk replies. Only the
			// finish line below gets a reply.
			try (InputStream in = Files.newInputStream(zipPath)) {
				byte[] buffer = new byte[CHUNK_SIZE];
				int len;
				// read returns -1 at end of file, which ends the loop. A 150 KiB zip goes out as
				// chunks of 65536, 65536 and 22528 bytes.
				while ((len = in.read(buffer)) > 0) {
					// copyOf trims the buffer to the bytes actually read. Otherwise the last,
					// shorter chunk would also carry leftover bytes from the previous read.
					String data = Base64.getEncoder().encodeToString(copyOf(buffer, len));
					JsonObject chunk = new JsonObject();
					chunk.addProperty("type", "push_chunk");
					chunk.addProperty("id", transferId);
					chunk.addProperty("data", data);
					writeLine(writer, chunk);
				}
			}
			// Sent only after the zip has been fully read and every chunk written.
			JsonObject finish = new JsonObject();
			finish.addProperty("type", "push_finish");
			finish.addProperty("id", transferId);
			writeLine(writer, finish);
			JsonObject finishResp = readObject(reader);
			return finishResp != null && finishResp.has("ok") && finishResp.get("ok").getAsBoolean();
		} finally {
			try {
				Files.deleteIfExists(zipPath);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean push(DlcServerEntry entry, int timeoutMs, List<String> targets, List<String> files, String mode) throws IOException {
		return push(entry, timeoutMs, targets, files, mode, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "file_list" for a path and converts each entry object into a DlcServerFileEntry.
	 * Returns null unless the reply has ok true.
	 */
	public static List<DlcServerFileEntry> listFiles(DlcServerEntry entry, int timeoutMs, String path, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "file_list");
			req.addProperty("path", path == null ? "" : path);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			// This request is judged by ok alone, with no reply type check.
			if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
				return null;
			}
			List<DlcServerFileEntry> entries = new ArrayList<>();
			if (resp.has("entries") && resp.get("entries").isJsonArray()) {
				resp.getAsJsonArray("entries").forEach(element -> {
					if (!element.isJsonObject()) {
						return;
					}
					JsonObject obj = element.getAsJsonObject();
					DlcServerFileEntry entryObj = new DlcServerFileEntry();
					// Each field falls back when it is absent or JSON null: name to "", dir to
					// false, size and modified to 0.
					entryObj.name = obj.has("name") && !obj.get("name").isJsonNull() ? obj.get("name").getAsString() : "";
					entryObj.dir = obj.has("dir") && !obj.get("dir").isJsonNull() && obj.get("dir").getAsBoolean();
					entryObj.size = obj.has("size") && !obj.get("size").isJsonNull() ? obj.get("size").getAsLong() : 0L;
					entryObj.modified = obj.has("modified") && !obj.get("modified").isJsonNull() ? obj.get("modified").getAsLong() : 0L;
					entries.add(entryObj);
				});
			}
			return entries;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static List<DlcServerFileEntry> listFiles(DlcServerEntry entry, int timeoutMs, String path) throws IOException {
		return listFiles(entry, timeoutMs, path, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "file_delete" for the path, with null sent as "", and returns the reply's ok flag.
	 */
	public static boolean deleteFile(DlcServerEntry entry, int timeoutMs, String path, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "file_delete");
			req.addProperty("path", path == null ? "" : path);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean deleteFile(DlcServerEntry entry, int timeoutMs, String path) throws IOException {
		return deleteFile(entry, timeoutMs, path, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Uploads one local file to targetPath with the same init, chunk and finish pattern as push.
	 * The source file is sent directly, without zipping, and nothing local is deleted afterwards.
	 */
	public static boolean uploadFile(DlcServerEntry entry, int timeoutMs, String targetPath, Path source, String playerName, String playerUuid) throws IOException {
		// A null or nonexistent source returns false before any connection is opened.
		if (source == null || !Files.exists(source)) {
			return false;
		}
		String transferId = UUID.randomUUID().toString();
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject init = new JsonObject();
			init.addProperty("type", "file_upload_init");
			init.addProperty("id", transferId);
			init.addProperty("path", targetPath == null ? "" : targetPath);
			// Files.size is read before the chunks are streamed, so a file that grows or shrinks
			// during upload sends a size that no longer matches the bytes.
			init.addProperty("size", Files.size(source));
			writeLine(writer, init);
			JsonObject initResp = readObject(reader);
			if (initResp == null || !initResp.has("ok") || !initResp.get("ok").getAsBoolean()) {
				return false;
			}
			// Each read of up to 64 KiB becomes one "file_upload_chunk" line, trimmed with copyOf
			// just as in push.
			try (InputStream in = Files.newInputStream(source)) {
				byte[] buffer = new byte[CHUNK_SIZE];
				int len;
				while ((len = in.read(buffer)) > 0) {
					String data = Base64.getEncoder().encodeToString(copyOf(buffer, len));
					JsonObject chunk = new JsonObject();
					chunk.addProperty("type", "file_upload_chunk");
					chunk.addProperty("id", transferId);
					chunk.addProperty("data", data);
					writeLine(writer, chunk);
				}
			}
			JsonObject finish = new JsonObject();
			finish.addProperty("type", "file_upload_finish");
			finish.addProperty("id", transferId);
			writeLine(writer, finish);
			JsonObject finishResp = readObject(reader);
			// Success depends only on the finish reply's ok flag.
			return finishResp != null && finishResp.has("ok") && finishResp.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean uploadFile(DlcServerEntry entry, int timeoutMs, String targetPath, Path source) throws IOException {
		return uploadFile(entry, timeoutMs, targetPath, source, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "rcon_get" and returns host, port and password from the reply. Returns null unless the
	 * reply has ok true, and port is 0 when absent.
	 */
	public static DlcServerRconConfig fetchRconConfig(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "rcon_get");
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
				return null;
			}
			DlcServerRconConfig config = new DlcServerRconConfig();
			config.host = getString(resp, "host");
			config.port = resp.has("port") ? resp.get("port").getAsInt() : 0;
			config.password = getString(resp, "password");
			return config;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerRconConfig fetchRconConfig(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchRconConfig(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "rcon_info" and returns whether RCON is enabled, its port and whether a password is
	 * set, without the password itself.
	 */
	public static DlcServerRconInfo fetchRconInfo(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "rcon_info");
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
				return null;
			}
			DlcServerRconInfo info = new DlcServerRconInfo();
			info.enabled = resp.has("enabled") && resp.get("enabled").getAsBoolean();
			// Falls back to 25575 when the reply has no port, whereas fetchRconConfig falls back
			// to 0.
			info.port = resp.has("port") ? resp.get("port").getAsInt() : 25575;
			info.passwordSet = resp.has("passwordSet") && resp.get("passwordSet").getAsBoolean();
			return info;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static DlcServerRconInfo fetchRconInfo(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchRconInfo(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "rcon_set" with host, port and password. A null config returns false without
	 * connecting.
	 */
	public static boolean saveRconConfig(DlcServerEntry entry, int timeoutMs, DlcServerRconConfig config, String playerName, String playerUuid) throws IOException {
		if (config == null) {
			return false;
		}
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "rcon_set");
			// A null host or password is sent as an empty string, so the field is always present
			// in the request.
			req.addProperty("host", config.host == null ? "" : config.host);
			req.addProperty("port", config.port);
			req.addProperty("password", config.password == null ? "" : config.password);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean saveRconConfig(DlcServerEntry entry, int timeoutMs, DlcServerRconConfig config) throws IOException {
		return saveRconConfig(entry, timeoutMs, config, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "rcon_exec" with the command text and returns the reply's message when present.
	 * Otherwise it returns "ok" for an ok reply and null for anything else.
	 */
	public static String execRcon(DlcServerEntry entry, int timeoutMs, String command, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "rcon_exec");
			req.addProperty("command", command == null ? "" : command);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			if (resp == null) {
				return null;
			}
			// A message takes priority over the ok flag, so a reply with ok false and a message
			// still returns that message.
			if (resp.has("message")) {
				return resp.get("message").getAsString();
			}
			return resp.has("ok") && resp.get("ok").getAsBoolean() ? "ok" : null;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static String execRcon(DlcServerEntry entry, int timeoutMs, String command) throws IOException {
		return execRcon(entry, timeoutMs, command, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends "config_get" and returns the nested "config" object as it appears in the parsed reply.
	 * Returns null when ok is not true or when "config" is missing or not an object.
	 */
	public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return null;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "config_get");
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			if (resp == null || !resp.has("ok") || !resp.get("ok").getAsBoolean()) {
				return null;
			}
			if (resp.has("config") && resp.get("config").isJsonObject()) {
				return resp.getAsJsonObject("config");
			}
			return null;
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs) throws IOException {
		return fetchServerConfig(entry, timeoutMs, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Sends the given JSON object as the "config" field of a "config_set" request and returns the
	 * reply's ok flag. A null config returns false without connecting.
	 */
	public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject config, String playerName, String playerUuid) throws IOException {
		if (config == null) {
			return false;
		}
		try (Socket socket = openSocket(entry, timeoutMs)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
				return false;
			}
			JsonObject req = new JsonObject();
			req.addProperty("type", "config_set");
			req.add("config", config);
			writeLine(writer, req);
			JsonObject resp = readObject(reader);
			return resp != null && resp.has("ok") && resp.get("ok").getAsBoolean();
		}
	}

	/**
	 * Convenience overload using the local player's identity.
	 */
	public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject config) throws IOException {
		return saveServerConfig(entry, timeoutMs, config, currentPlayerName(), currentPlayerUuid());
	}

	/**
	 * Connects with timeoutMs as the connect timeout, then reuses the same value as the read
	 * timeout for every later readLine on this socket.
	 */
	private static Socket openSocket(DlcServerEntry entry, int timeoutMs) throws IOException {
		String host = entry.host == null ? "" : entry.host;
		Socket socket = new Socket();
		// A null host is passed as an empty string so that InetSocketAddress is not given null.
		socket.connect(new InetSocketAddress(host, entry.port), timeoutMs);
		// Under java.net.Socket rules, a timeout of 0 means reads can block indefinitely.
		socket.setSoTimeout(timeoutMs);
		return socket;
	}

	/**
	 * Sends the "hello" line carrying password, language and optional player identity, then
	 * requires a "hello" reply with ok true. Every failure throws IOException, so a true return
	 * means the connection is authenticated for the requests that follow.
	 */
	private static boolean sendHello(DlcServerEntry entry, BufferedReader reader, BufferedWriter writer, String playerName, String playerUuid) throws IOException {
		JsonObject hello = new JsonObject();
		hello.addProperty("type", "hello");
		String password = entry.password == null ? "" : entry.password;
		hello.addProperty("password", password);
		// Language is part of the handshake, so it is sent even for requests that do not add it
		// themselves.
		addLang(hello);
		// Blank or null player name and UUID are left out, not sent as empty strings.
		if (playerName != null && !playerName.isBlank()) {
			hello.addProperty("player", playerName);
		}
		if (playerUuid != null && !playerUuid.isBlank()) {
			hello.addProperty("uuid", playerUuid);
		}
		writeLine(writer, hello);
		JsonObject response = readObject(reader);
		// End of stream or a blank line right after hello is reported as "no response".
		if (response == null) {
			throw new IOException("no response");
		}
		if (!response.has("type") || !"hello".equals(response.get("type").getAsString())) {
			throw new IOException("invalid response");
		}
		// An absent ok field counts as a rejection.
		boolean ok = response.has("ok") && response.get("ok").getAsBoolean();
		if (!ok) {
			// Without a "reason" field the exception message is "auth_failed:unauthorized".
			String reason = response.has("reason") ? response.get("reason").getAsString() : "unauthorized";
			throw new IOException("auth_failed:" + reason);
		}
		return true;
	}

	/**
	 * Adds the platform's language code as "lang" and leaves the object unchanged when the code is
	 * null or blank.
	 */
	private static void addLang(JsonObject obj) {
		if (obj == null) {
			return;
		}
		String lang = CrossPlatformRuntime.languageCode();
		if (lang != null && !lang.isBlank()) {
			obj.addProperty("lang", lang);
		}
	}

	/**
	 * Supplies the identity used by every convenience overload, taken fresh from
	 * CrossPlatformRuntime at each call.
	 */
	private static String currentPlayerName() {
		return CrossPlatformRuntime.playerName();
	}

	private static String currentPlayerUuid() {
		return CrossPlatformRuntime.playerUuid();
	}

	/**
	 * Reads one line and parses it as a JSON object. Malformed JSON leads Gson to throw its own
	 * parse exception, which is not an IOException.
	 */
	private static JsonObject readObject(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		// End of stream (null) and an empty or whitespace-only line both count as no reply, which
		// callers turn into null or false.
		if (line == null || line.isBlank()) {
			return null;
		}
		return GSON.fromJson(line, JsonObject.class);
	}

	/**
	 * Writes one object as one line. The compact Gson output escapes any newline inside strings,
	 * so each request stays on a single line.
	 */
	private static void writeLine(BufferedWriter writer, JsonObject obj) throws IOException {
		writer.write(GSON.toJson(obj));
		writer.newLine();
		// Flushing before returning makes sure the server has the request before the caller blocks
		// in readObject waiting for the reply.
		writer.flush();
	}

	/**
	 * Returns null for a null object or key, an absent key, or a JSON null value, so callers
	 * cannot tell these cases apart.
	 */
	private static String getString(JsonObject obj, String key) {
		if (obj == null || key == null) {
			return null;
		}
		if (!obj.has(key)) {
			return null;
		}
		if (obj.get(key).isJsonNull()) {
			return null;
		}
		return obj.get(key).getAsString();
	}

	/**
	 * Returns 0 for an absent key and for any value that cannot be read as an int.
	 */
	private static int getInt(JsonObject obj, String key) {
		if (obj == null || key == null || !obj.has(key)) {
			return 0;
		}
		// Any exception from conversion, such as a non-numeric string, is caught and turned into
		// 0.
		try {
			return obj.get(key).getAsInt();
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Looks up "paths" and then "dlcRoot" while ignoring key case. Returns "" when the config or
	 * the paths object is missing, and whatever JsonCaseUtil returns for the root otherwise.
	 */
	private static String getDlcRootFromConfig(JsonObject config) {
		if (config == null) {
			return "";
		}
		JsonObject paths = JsonCaseUtil.getObjectIgnoreCase(config, "paths");
		if (paths == null) {
			return "";
		}
		return JsonCaseUtil.getStringIgnoreCase(paths, "dlcRoot");
	}

	/**
	 * Copies the first len bytes of input into a new array of exactly that length. len must be
	 * between 0 and input.length.
	 */
	private static byte[] copyOf(byte[] input, int len) {
		byte[] out = new byte[len];
		System.arraycopy(input, 0, out, 0, len);
		return out;
	}

	/**
	 * Builds the zip that push uploads, with entries under "dlc/" for the DLC root, "config/" for
	 * the dlc_manager config directory, and "root/" for files picked from the game directory. The
	 * zip path is returned, and the caller deletes it.
	 */
	private static Path buildPushZip(List<String> targets, List<String> files) throws IOException {
		boolean hasTargets = targets != null && !targets.isEmpty();
		boolean hasFiles = files != null && !files.isEmpty();
		// Returns null only when both lists are null or empty. A targets list with no recognised
		// value and no files still produces a zip with no entries.
		if (!hasTargets && !hasFiles) {
			return null;
		}
		// Target names match case-insensitively, and "all" turns on both dlc and config.
		boolean includeAll = hasTargets && targets.stream().anyMatch(value -> "all".equalsIgnoreCase(value));
		boolean includeDlc = includeAll || (hasTargets && targets.stream().anyMatch(value -> "dlc".equalsIgnoreCase(value)));
		boolean includeConfig = includeAll || (hasTargets && targets.stream().anyMatch(value -> "config".equalsIgnoreCase(value)));
		Path dlcRoot = DlcPathConfig.getDlcRoot();
		Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
		Path gameDir = DlcPaths.gameDir();
		// The zip is written under the DLC root's temporary area, and the dlc pass below skips
		// "tmp" and "update_tmp", which keeps temporary files out of the archive.
		Path tempDir = DlcTmpPaths.resolve(dlcRoot, "server_ops");
		Files.createDirectories(tempDir);
		// The file name is based on the current time in milliseconds, so two pushes in the same
		// millisecond would use the same file.
		Path zipPath = tempDir.resolve("push_" + System.currentTimeMillis() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipPath))) {
			// A missing source directory adds no entries for that section and raises no error.
			if (includeDlc && Files.exists(dlcRoot)) {
				zipDirectory(dlcRoot, out, "dlc/", "tmp");
			}
			// Passing null as skipDirName turns off every skip rule in zipDirectory, so all config
			// files are included.
			if (includeConfig && Files.exists(configDir)) {
				zipDirectory(configDir, out, "config/", null);
			}
			// Selected files are resolved against the game directory and kept within it by
			// zipSelectedFiles.
			if (hasFiles && Files.exists(gameDir)) {
				zipSelectedFiles(gameDir, files, out, "root/");
			}
		}
		return zipPath;
	}

	/**
	 * Walks root recursively and adds each regular file as prefix plus its path relative to root,
	 * with forward slashes. Directories get no entries of their own.
	 */
	private static void zipDirectory(Path root, ZipOutputStream out, String prefix, String skipDirName) throws IOException {
		try (Stream<Path> stream = Files.walk(root)) {
			stream.forEach(path -> {
				// An IOException on one path is swallowed, so that file is left out and the walk
				// moves on to the next path.
				try {
					if (Files.isDirectory(path)) {
						return;
					}
					Path relative = root.relativize(path);
					if (relative.toString().isBlank()) {
						return;
					}
					// Skipping is decided by the first path segment only, and only when
					// skipDirName is non-null.
					if (skipDirName != null && relative.getNameCount() > 0) {
						String first = relative.getName(0).toString();
						// Besides skipDirName itself, "tmp" and "update_tmp" are always skipped
						// whenever any skip name is given. For example, "tmp/x.bin" and
						// "update_tmp/y" are left out of the dlc section.
						if (skipDirName.equalsIgnoreCase(first) || "tmp".equalsIgnoreCase(first) || "update_tmp".equalsIgnoreCase(first)) {
							return;
						}
					}
					// Backslashes are converted so that entry names use forward slashes on every
					// platform.
					String entryName = prefix + relative.toString().replace('\\', '/');
					ZipEntry entry = new ZipEntry(entryName);
					out.putNextEntry(entry);
					try (InputStream in = Files.newInputStream(path)) {
						byte[] buffer = new byte[CHUNK_SIZE];
						int len;
						while ((len = in.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
					}
					out.closeEntry();
				} catch (IOException ignored) {
				}
			});
		}
	}

	/**
	 * Adds each listed path, relative to root, under prefix, expanding directories recursively.
	 * Blank entries, nonexistent paths and paths that leave root are skipped.
	 */
	private static void zipSelectedFiles(Path root, List<String> files, ZipOutputStream out, String prefix) throws IOException {
		if (files == null || files.isEmpty()) {
			return;
		}
		for (String raw : files) {
			if (raw == null || raw.isBlank()) {
				continue;
			}
			// normalize folds ".." segments before the containment check, so "../other.txt"
			// resolves outside root and is skipped.
			Path target = root.resolve(raw).normalize();
			if (!target.startsWith(root) || !Files.exists(target)) {
				continue;
			}
			// A directory such as "mods" is added with the prefix "root/mods/", so its files
			// become entries like "root/mods/a.jar". Nothing is skipped inside it.
			if (Files.isDirectory(target)) {
				zipDirectory(target, out, prefix + root.relativize(target).toString().replace('\\', '/') + "/", null);
				continue;
			}
			// Unlike the walk in zipDirectory, an IOException here propagates and stops the whole
			// zip.
			zipFile(root, target, out, prefix);
		}
	}

	/**
	 * Adds one file as an entry named prefix plus its path relative to root, streaming it in 64
	 * KiB reads.
	 */
	private static void zipFile(Path root, Path file, ZipOutputStream out, String prefix) throws IOException {
		Path relative = root.relativize(file);
		if (relative.toString().isBlank()) {
			return;
		}
		// For root being the game directory and file "options.txt", the entry name is
		// "root/options.txt".
		String entryName = prefix + relative.toString().replace('\\', '/');
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buffer = new byte[CHUNK_SIZE];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		}
		out.closeEntry();
	}
}
