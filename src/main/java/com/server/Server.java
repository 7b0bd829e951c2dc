/*
 * Runs an HTTP server whose three endpoints pair users on a shared random digit sequence and keep
 * their scores in a database table. Games live in memory in a static map keyed by user name.
 * Generating a sequence appends a new Game carrying it to every known user's list, so all users
 * get the same sequence under different ids. /getSequence registers a user and, once two users are
 * known, returns an unused game with the user's best stored score; /saveScore inserts or updates a
 * score row; /deleteUser drops a user's games.
 */
package com.server;

import com.server.entity.Game;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class Server {

	private static Logger LOGGER = Logger.getLogger(Server.class.getName());

	/**
	 * Keys come from the USER parameter and each list holds that user's games in creation order; a
	 * key's presence is what counts as a connected user, and pairing needs at least two keys.
	 */
	private static Map<String, List<Game>> mapGames = new HashMap<String, List<Game>>();

	/**
	 * Source of game ids: incrementAndGet makes the first id 1, and the copies of one sequence
	 * receive consecutive ids.
	 */
	private static final AtomicInteger count = new AtomicInteger(0);

	/**
	 * Length used for every generated sequence, overwritten by the SIZE parameter of any
	 * /getSequence request; it stays 0 until one arrives, which yields empty sequences.
	 */
	private static int sizeLevel;

	public static void main(String[] args) throws Exception {

		// The host comes from the server.host system property, falling back to a fixed address; a
		// backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("server.host", "192.168.1.52"), 8000), 0);

		// Contexts match by path prefix, so a path such as /getSequence/x is also routed to this
		// handler.
		server.createContext("/getSequence", new GetSequenceHandler());
		server.createContext("/saveScore", new SaveScoreHandler());
		server.createContext("/deleteUser", new DeleteUserHandler());

		server.setExecutor(null); // creates a default executor
		server.start();

		LOGGER.log(Level.INFO, "Servidor iniciado");
	}

	static class GetSequenceHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange t) throws IOException {

			String user = "";
			String usersConnected = "";

			if (t != null && t.getRequestURI() != null) {

				Map<String, String> params = queryToMap(t.getRequestURI().getQuery());
				if (params != null && params.get("USER") != null && !params.get("USER").trim().isEmpty()) {

					user = params.get("USER");
					if (params.get("SIZE") != null && !params.get("SIZE").trim().isEmpty()) {
						// SIZE changes the shared length for all later sequences, including those
						// generated for other users.
						sizeLevel = Integer.valueOf(params.get("SIZE"));
					}

					if (mapGames == null) {
						mapGames = new HashMap<String, List<Game>>();
					}
					if (mapGames.get(user) == null) {
						mapGames.put(user, new ArrayList<Game>());
					}
				}
			}

			LOGGER.log(Level.INFO, "Buscando oponente");
			Game game = null;
			// With fewer than two users the reply is NOT OPPONENT CONNECTED. Otherwise, if the
			// user has no unused game, a new sequence is made for everyone: with users A and B and
			// sizeLevel 3, both lists gain a game holding the same sequence, for example "2,4,1",
			// with ids n and n+1.
			if (mapGames != null && !mapGames.isEmpty() && mapGames.size() >= 2) {

				List<Game> list = mapGames.get(user);
				if (list == null || list.isEmpty()) {
					generateNewGame();
				} else {
					boolean found = false;
					for (int i = 0; !found && i < list.size(); i++) {
						if (!list.get(i).isUsed()) {
							game = list.get(i);
							found = true;
						}
					}
					if (!found) {
						generateNewGame();
					}
				}

				usersConnected = "connectedUsers";
			}

			// usersConnected is set only inside the pairing branch, so it also acts as the flag
			// for that branch.
			if (!usersConnected.trim().isEmpty()) {

				// generateNewGame's return value is ignored; the fresh game is already in this
				// user's list, so this second scan finds it.
				if (game == null) {
					List<Game> list = mapGames.get(user);
					boolean found = false;
					for (int i = 0; list != null && !found && i < list.size(); i++) {
						if (!list.get(i).isUsed()) {
							game = list.get(i);
							found = true;
						}
					}

				}
				if (game == null) {
					sendResponse(t, "KO");
					return;
				}

				// Only the literal names usuario1 and usuario2 set a playing flag;
				// SaveScoreHandler clears the same flags.
				if (user.equals("usuario1")) {
					game.setPlayingUserOne(true);
				}
				if (user.equals("usuario2")) {
					game.setPlayingUserTwo(true);
				}

				LOGGER.log(Level.INFO, "Secuencia a enviar: " + game.getSequence());

				DataSource ds = DataSourceFactory.getOracleDataSource();
				Connection con = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;

				// maxScore stays "0" when the user has no rows, since max over no rows is SQL NULL
				// and getInt reads NULL as 0.
				String maxScore = "0";
				try {
					con = ds.getConnection();
					stmt = con.prepareStatement("select max(score) as score from ts_score where user_game=?");
					stmt.setString(1, user);
					rs = stmt.executeQuery();

					while (rs.next()) {
						int maxScoreInt = rs.getInt("score");
						if (maxScoreInt != 0) {
							maxScore = String.valueOf(maxScoreInt);
						}
					}

				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Error al recuperar puntuacion");
					e.printStackTrace();
					sendResponse(t, "KO");
					return;
				} finally {
					try {
						if (rs != null)
							rs.close();
						if (stmt != null)
							stmt.close();
						if (con != null)
							con.close();
					} catch (SQLException e) {
						sendResponse(t, "KO");
						e.printStackTrace();
					}
				}

				// Concatenates marker words into one body: sequence "3,1,4", best score 120 and id
				// 7 give "3,1,4usuariosconnectedUsersmaxScore120idGame7".
				String responseSt = game.getSequence().concat("usuarios").concat(usersConnected).concat("maxScore")
						.concat(maxScore).concat("idGame").concat(String.valueOf(game.getId()));
				LOGGER.log(Level.INFO, "Respuesta enviada:" + responseSt);

				// Marks the sent game as used by matching its id, so this user's next request
				// takes the following unused game or triggers a new sequence.
				List<Game> listOk = mapGames.get(user);
				boolean found = false;
				for (int i = 0; !found && i < listOk.size(); i++) {
					if (listOk.get(i).getId() == game.getId()) {
						listOk.get(i).setUsed(true);
					}
				}

				// Create byte[] from the string message.
				byte[] response = responseSt.getBytes();
				// Set status code (200) and number of bytes to write
				t.sendResponseHeaders(200, response.length);
				// Write message to the socket
				OutputStream os = t.getResponseBody();
				os.write(response);
				os.close();
			} else {
				String responseSt = "NOT OPPONENT CONNECTED";
				// Create byte[] from the string message.
				byte[] response = responseSt.getBytes();
				// Set status code (200) and number of bytes to write
				t.sendResponseHeaders(200, response.length);
				// Write message to the socket
				OutputStream os = t.getResponseBody();
				os.write(response);
				os.close();
			}

		}

		/**
		 * Builds one sequence and appends a new Game with it, a fresh id and the current sizeLevel
		 * to each user's list; returns the last game created, or null when the map is empty.
		 */
		private Game generateNewGame() {
			LOGGER.log(Level.INFO, "Genera nueva version");
			String sequence = generateSequence(sizeLevel);
			Game gameUser = null;

			Set<String> keySet = mapGames.keySet();
			Iterator<String> iterator = keySet.iterator();
			// Each user has to have the same generated sequence
			while (iterator.hasNext()) {

				List<Game> listGame = mapGames.get(iterator.next());
				if (listGame == null) {
					listGame = new ArrayList<Game>();
				}
				gameUser = new Game();
				gameUser.setId(count.incrementAndGet());
				gameUser.setSequence(sequence);
				gameUser.setUsed(false);
				gameUser.setSizeLevel(sizeLevel);
				listGame.add(gameUser);
			}

			return gameUser;
		}

		/**
		 * Math.random() * 4 lies in [0, 4), the cast truncates it to 0..3 and adding 1 gives
		 * digits 1 to 4.
		 */
		private String generateSequence(int sizeLevel) {

			int outSequence[] = new int[sizeLevel];
			LOGGER.log(Level.INFO, "Recibiendo peticion");

			for (int i = 0; i < sizeLevel; i++) {

				outSequence[i] = (int) (Math.random() * 4) + 1;
			}

			String sequence = new String();
			if (sizeLevel > 0) {
				for (int i = 0; i < sizeLevel; i++) {
					sequence = sequence.concat(String.valueOf(outSequence[i])).concat(",");
				}
				// Drops the trailing comma: for three digits "2,4,1," becomes "2,4,1"; the
				// sizeLevel > 0 guard avoids cutting an empty string.
				sequence = sequence.substring(0, sequence.length() - 1);
				return sequence;
			} else {
				return sequence;
			}

		}
	}

	static class SaveScoreHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange t) throws IOException {

			if (t != null && t.getRequestURI() != null) {
				LOGGER.log(Level.INFO, "Inicio salvar puntuacion");
				Map<String, String> params = queryToMap(t.getRequestURI().getQuery());
				if (params != null) {
					if (params.get("USER") != null && !params.get("USER").trim().isEmpty()) {

						String user = params.get("USER");
						Integer score = 0;
						Integer numMatch = 0;

						if (params.get("SCORE") != null && !params.get("SCORE").trim().isEmpty()) {
							score = Integer.valueOf(params.get("SCORE"));
						}
						if (params.get("NUMMATCH") != null && !params.get("NUMMATCH").trim().isEmpty()) {
							numMatch = Integer.valueOf(params.get("NUMMATCH"));
						}

						// When idGame equals one of the user's game ids in decimal, that user's
						// playing flag is cleared; the score is stored whether or not a game
						// matches.
						if (params.get("idGame") != null) {
							List<Game> list = mapGames.get(params.get("USER"));
							boolean found = false;
							for (int i = 0; list != null && !found && i < list.size(); i++) {
								if (String.valueOf(list.get(i).getId()).equals(params.get("idGame"))) {
									found = true;
									if (params.get("USER").equals("usuario1")) {
										list.get(i).setPlayingUserOne(false);
									}
									if (params.get("USER").equals("usuario2")) {
										list.get(i).setPlayingUserTwo(false);
									}
								}
							}
						}

						DataSource ds = DataSourceFactory.getOracleDataSource();
						Connection con = null;
						PreparedStatement stmt = null;
						ResultSet rs = null;
						PreparedStatement stmtInsert = null;
						PreparedStatement stmtUpdate = null;
						try {
							// NUMMATCH absent or 0 means a new match numbered one above the user's
							// highest num_game: rows 1 to 4 give 5, and no rows give NULL, read as
							// 0, so 1. Any other value updates that existing row.
							if (numMatch == 0) {
								con = ds.getConnection();
								stmt = con
										.prepareStatement("select max(num_game) as game from ts_score where user_game=?");
								stmt.setString(1, user);
								rs = stmt.executeQuery();

								while (rs.next()) {
									numMatch = rs.getInt("game") + 1;
								}

								// STORE THE SCORE
								stmtInsert = con.prepareStatement(
										"INSERT INTO TS_SCORE (USER_GAME, NUM_GAME, SCORE) VALUES(?,?,?)");
								stmtInsert.setString(1, user);
								stmtInsert.setInt(2, numMatch);
								stmtInsert.setInt(3, score);
								int rowsInsert = stmtInsert.executeUpdate();

								String result = "ko";
								if (rowsInsert > 0) {
									// A reply like "OKPartida5" tells the client the assigned
									// number, which it can send back as NUMMATCH to update that
									// row.
									result = "OK".concat("Partida").concat(String.valueOf(numMatch));
									LOGGER.log(Level.INFO, "Puntacion almacenada");
								}

								sendResponse(t, result);
							} else {

								con = ds.getConnection();

								String sql = "UPDATE TS_SCORE SET SCORE  =? WHERE USER_GAME = ? AND NUM_GAME = ?";
								stmtUpdate = con.prepareStatement(sql);
								// Parameters are bound by placeholder position: 1 is the score, 2
								// the user and 3 the match number.
								stmtUpdate.setString(2, user);
								stmtUpdate.setInt(3, numMatch);
								stmtUpdate.setInt(1, score);

								int rowsUpdate = stmtUpdate.executeUpdate();

								String result = "ko";
								// When no row has this user and number, rowsUpdate is 0 and the
								// reply is lowercase "ko", distinct from the "KO" sent on
								// SQLException.
								if (rowsUpdate > 0) {
									result = "OK".concat("Partida").concat(String.valueOf(numMatch));
									LOGGER.log(Level.INFO, "Puntacion almacenada");
								}

								sendResponse(t, result);

							}

						} catch (SQLException e) {
							LOGGER.log(Level.INFO, "Error al insertar puntuacion");
							e.printStackTrace();
							sendResponse(t, "KO");
						} finally {
							try {
								if (rs != null)
									rs.close();
								if (stmt != null)
									stmt.close();
								if (con != null)
									con.close();
								if (stmtInsert != null)
									stmtInsert.close();
								if (stmtUpdate != null)
									stmtUpdate.close();

							} catch (SQLException e) {
								e.printStackTrace();
							}
						}

					} else {
						sendResponse(t, "KO");
					}

				}
			} else {
				sendResponse(t, "KO");
			}
		}

		/**
		 * Sends result as the whole body with status 200 and its exact byte length; closing the
		 * stream completes the exchange. Failures show only in the body text, never in the status.
		 */
		private void sendResponse(HttpExchange t, String result) throws IOException {
			// Create byte[] from the string message.
			byte[] response = result.getBytes();
			// Set status code (200) and number of bytes to write
			t.sendResponseHeaders(200, response.length);
			// Write message to the socket
			OutputStream os = t.getResponseBody();
			os.write(response);
			os.close();
		}
	}

	/**
	 * Splits the raw query on & and then =, without URL-decoding. "USER=a&SIZE=" gives USER=a and
	 * SIZE="", a key without = maps to "", text after a second = is dropped ("a=b=c" gives a=b),
	 * and a repeated key keeps its last value.
	 */
	public static Map<String, String> queryToMap(String query) {
		Map<String, String> result = new HashMap<String, String>();
		// A request without a query string has no parameters
		if (query == null) {
			return result;
		}
		for (String param : query.split("&")) {
			String pair[] = param.split("=");
			if (pair.length > 1) {
				result.put(pair[0], pair[1]);
			} else {
				result.put(pair[0], "");
			}
		}
		return result;
	}

	/**
	 * Removing the entry drops all of the user's games and lowers the user count, so /getSequence
	 * stops pairing once fewer than two users remain; the reply is OK only when the user existed,
	 * otherwise KO.
	 */
	static class DeleteUserHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange t) throws IOException {

			String responseSt = "KO";
			if (t != null && t.getRequestURI() != null) {
				Map<String, String> params = queryToMap(t.getRequestURI().getQuery());
				if (params != null) {
					if (params.get("USER") != null && !params.get("USER").trim().isEmpty()) {

						if (mapGames.containsKey(params.get("USER"))) {
							mapGames.remove(params.get("USER"));
							responseSt = "OK";

						}

					}
				}

			}
			// Create byte[] from the string message.
			byte[] response = responseSt.getBytes();
			// Set status code (200) and number of bytes to write
			t.sendResponseHeaders(200, response.length);
			// Write message to the socket
			OutputStream os = t.getResponseBody();
			os.write(response);
			os.close();
		}
	}

	/**
	 * Used by GetSequenceHandler; it behaves exactly like SaveScoreHandler's own copy, with status
	 * 200 and the text as the full body.
	 */
	private static void sendResponse(HttpExchange t, String result) throws IOException {
		// Create byte[] from the string message.
		byte[] response = result.getBytes();
		// Set status code (200) and number of bytes to write
		t.sendResponseHeaders(200, response.length);
		// Write message to the socket
		OutputStream os = t.getResponseBody();
		os.write(response);
		os.close();
	}
}
