/*
 * Starts the server in this JVM and sends plain GET requests to port 8000 on the loopback address,
 * checking status codes and text bodies. The ordered tests share server state: test 2 pairs seqA
 * with seqB, and test 3 removes seqB so that seqA is alone again. Test 4 stores scores that
 * outlast the run.
 */
package com.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The handlers keep the connected users in static fields: the tests run in this order
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// Set before Server.main so the value is already there when the server starts.
		System.setProperty("server.host", "127.0.0.1");
		Server.main(new String[0]);
	}

	private static HttpResponse<String> request(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8000" + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String get(String path) throws Exception {
		return request(path).body();
	}

	@Test
	@Order(1)
	void servesItsThreeContexts() throws Exception {
		// Even without parameters each context answers 200, while a path that is not registered
		// gets 404.
		assertEquals(200, request("/getSequence").statusCode());
		assertEquals(200, request("/saveScore").statusCode());
		assertEquals(200, request("/deleteUser?USER=nobody").statusCode());
		assertEquals(404, request("/other").statusCode());
	}

	@Test
	@Order(2)
	void getSequenceHandsBothUsersTheSameSequence() throws Exception {
		// A user with no opponent waiting gets this message instead of a sequence.
		assertEquals("NOT OPPONENT CONNECTED", get("/getSequence?USER=seqA&SIZE=5"));
		String b = get("/getSequence?USER=seqB&SIZE=5");
		String a = get("/getSequence?USER=seqA&SIZE=5");
		// With SIZE=5 the body starts with five values from 1 to 4 joined by commas, then fixed
		// labels, maxScore 0 for a new user, and the game id.
		assertTrue(b.matches("[1-4](,[1-4]){4}usuariosconnectedUsersmaxScore0idGame\\d+"), b);
		assertTrue(a.matches("[1-4](,[1-4]){4}usuariosconnectedUsersmaxScore0idGame\\d+"), a);
		// Five digits plus four commas make nine characters, so this compares the whole sequence.
		assertEquals(b.substring(0, 9), a.substring(0, 9));
	}

	@Test
	@Order(3)
	void deleteUserForgetsTheUser() throws Exception {
		assertEquals("OK", get("/deleteUser?USER=seqB"));
		// A second delete of the same user, or a request with no USER, answers KO.
		assertEquals("KO", get("/deleteUser?USER=seqB"));
		assertEquals("KO", get("/deleteUser"));
		assertEquals("NOT OPPONENT CONNECTED", get("/getSequence?USER=seqA&SIZE=5"));
	}

	@Test
	@Order(4)
	void saveScoreStoresAndUpdatesTheMatches() throws Exception {
		// The database keeps the scores of earlier runs: a new user each run
		String user = "score" + System.currentTimeMillis();
		get("/getSequence?USER=" + user + "&SIZE=4");
		get("/getSequence?USER=" + user + "Opponent&SIZE=4");
		// The greedy pattern drops everything up to the last "idGame", leaving only the id digits.
		String idGame = get("/getSequence?USER=" + user + "&SIZE=4").replaceAll(".*idGame", "");

		assertEquals("OKPartida1", get("/saveScore?USER=" + user + "&SCORE=7&idGame=" + idGame));
		// Without idGame the score goes to a new match, numbered 2. NUMMATCH=1 then overwrites
		// match 1 with 12, which becomes the maxScore checked next.
		assertEquals("OKPartida2", get("/saveScore?USER=" + user + "&SCORE=3"));
		assertEquals("OKPartida1", get("/saveScore?USER=" + user + "&SCORE=12&NUMMATCH=1"));
		assertTrue(get("/getSequence?USER=" + user + "&SIZE=4").contains("maxScore12idGame"));
		assertEquals("KO", get("/saveScore?SCORE=5"));
	}
}
