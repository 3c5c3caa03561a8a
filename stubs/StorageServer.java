/*
 * Stand-in for the storage system's server: the server that keeps the halls, cells, cards,
 * operators and tariffs and commands the lockers. That server is not rebuilt here; this program
 * only answers the kiosk's requests from state kept in memory, seeded from a data file.
 *
 * Run: java stubs/StorageServer.java PORT stubs/storage.txt   (JDK only, no build step)
 *
 * Wire: one request per TCP connection. The kiosk writes one XML element named after the command,
 * with the kiosk id and the arguments as attributes, and half-closes; the answer is one element
 * <answer command="..." error="..."> with the data as attributes and child elements. error is
 * empty on success. Dates are yyyy-MM-dd HH:mm:ss, money in kopecks, times in minutes.
 * One line per request served is printed: the command, its arguments and the result.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class StorageServer {

	static class Cell {
		int hall, secIndex, secNum, cellIndex, cellPos, num, size;
		boolean enabled = true, adm = false, root = false;
		Card card = null;
	}

	static class Card {
		String id;
		Cell cell;
		long act, end;
		int btime, paid;
		boolean active, completed;
	}

	static class Operator {
		int id;
		String card, name;
	}

	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	final List<Cell> cells = new ArrayList<>();
	final Map<String, Card> cards = new LinkedHashMap<>();
	final Map<String, Cell> registered = new LinkedHashMap<>(); // cards registered, not yet sold
	final List<Operator> operators = new ArrayList<>();
	final Map<String, String> admins = new LinkedHashMap<>(); // card -> name
	final Map<String, Operator> sessions = new LinkedHashMap<>();
	final Map<Integer, Integer> prices = new TreeMap<>(); // size -> kopecks per hour
	final Map<String, Integer> tariffs = new LinkedHashMap<>(); // service -> kopecks
	final List<String> serviceSales = new ArrayList<>();
	boolean antiterror = false;
	int sessionCount = 0;
	final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/StorageServer.java PORT DATAFILE");
			System.exit(2);
		}
		StorageServer server = new StorageServer();
		server.load(args[1]);
		try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]))) {
			out.println("storage server stand-in on port " + args[0] + ": " + server.cells.size() + " cells, "
					+ server.operators.size() + " operators, " + server.cards.size() + " cards in use");
			while (true) {
				Socket s = ss.accept();
				new Thread(() -> server.connection(s)).start();
			}
		}
	}

	/** Reads the data file: see its head for the format. */
	void load(String file) throws Exception {
		long start = System.currentTimeMillis();
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			lineNo++;
			int hash = line.indexOf('#');
			if (hash >= 0) line = line.substring(0, hash);
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty()) continue;
			try {
				switch (f[0]) {
				case "price": prices.put(Integer.parseInt(f[1]), Integer.parseInt(f[2])); break;
				case "tariff": tariffs.put(f[1], Integer.parseInt(f[2])); break;
				case "operator": {
					Operator o = new Operator();
					o.card = f[1].toUpperCase();
					o.id = Integer.parseInt(f[2]);
					o.name = rest(f, 3);
					operators.add(o);
					break;
				}
				case "admin": admins.put(f[1].toUpperCase(), rest(f, 2)); break;
				case "section": {
					int size = Integer.parseInt(f[4]);
					int count = size == 1 ? 4 : size == 2 ? 3 : size == 3 ? 2 : 1;
					for (int i = 0; i < count; i++) {
						Cell c = new Cell();
						c.hall = Integer.parseInt(f[1]);
						c.secIndex = Integer.parseInt(f[2]);
						c.secNum = Integer.parseInt(f[3]);
						c.size = size;
						c.cellIndex = i + 1;
						c.cellPos = i + 1;
						c.num = Integer.parseInt(f[5]) + i;
						cells.add(c);
					}
					break;
				}
				case "disabled": cellByNum(f[1]).enabled = false; break;
				case "adm": cellByNum(f[1]).adm = true; cellByNum(f[1]).root = true; break;
				case "root": cellByNum(f[1]).root = true; break;
				case "busy": {
					Card c = new Card();
					c.id = f[2].toUpperCase();
					c.cell = cellByNum(f[1]);
					c.btime = Integer.parseInt(f[3]);
					c.paid = Integer.parseInt(f[4]);
					c.end = start + Integer.parseInt(f[5]) * 60000L;
					c.act = c.end - c.btime * 60000L;
					c.active = true;
					c.cell.card = c;
					cards.put(c.id, c);
					break;
				}
				case "antiterror": antiterror = f[1].equals("on"); break;
				default: throw new IllegalArgumentException("unknown item " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException(file + ":" + lineNo + ": " + e.getMessage(), e);
			}
		}
	}

	static String rest(String[] f, int from) {
		return String.join(" ", java.util.Arrays.copyOfRange(f, from, f.length));
	}

	Cell cellByNum(String num) {
		for (Cell c : cells) {
			if (c.num == Integer.parseInt(num)) return c;
		}
		throw new IllegalArgumentException("no cell " + num);
	}

	void connection(Socket s) {
		try (s) {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			String answer = serve(buf.toString(StandardCharsets.UTF_8));
			OutputStream o = s.getOutputStream();
			o.write(answer.getBytes(StandardCharsets.UTF_8));
			o.flush();
		} catch (Exception e) {
			out.println("connection failed: " + e);
		}
	}

	/** The answer being built: attributes of the root and child elements. */
	static class Answer {
		final String command;
		final StringBuilder attrs = new StringBuilder();
		final StringBuilder children = new StringBuilder();
		int count = 0;

		Answer(String command) {
			this.command = command;
		}

		Answer set(String name, Object value) {
			attrs.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
			return this;
		}

		void child(String tag, Object... kv) {
			count++;
			children.append("  <").append(tag);
			for (int i = 0; i + 1 < kv.length; i += 2) {
				children.append(' ').append(kv[i]).append("=\"").append(escape(String.valueOf(kv[i + 1]))).append('"');
			}
			children.append("/>\n");
		}

		String text(String error) {
			String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer command=\"" + escape(command)
					+ "\" error=\"" + escape(error) + "\"" + attrs;
			return children.length() == 0 ? head + "/>\n" : head + ">\n" + children + "</answer>\n";
		}
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: if (c >= 0x20) sb.append(c);
			}
		}
		return sb.toString();
	}

	synchronized String serve(String text) {
		Element r;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			r = db.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (Exception e) {
			out.println("? bad request -> error");
			return new Answer("").text("error");
		}
		Answer a = new Answer(r.getTagName());
		String error;
		try {
			error = command(r, a, System.currentTimeMillis());
		} catch (NumberFormatException e) {
			error = "error";
		}
		StringBuilder line = new StringBuilder(r.getTagName());
		NamedNodeMap at = r.getAttributes();
		for (int i = 0; i < at.getLength(); i++) {
			line.append(' ').append(at.item(i).getNodeName()).append('=').append(at.item(i).getNodeValue());
		}
		out.println(line + " -> " + (error.isEmpty() ? "ok" + a.attrs + (a.count > 0 ? " +" + a.count + " items" : "") : error));
		return a.text(error);
	}

	/** Runs one command on the state and fills the answer; returns "" or the error text. */
	String command(Element r, Answer a, long now) {
		String card = r.getAttribute("card").trim().toUpperCase();
		switch (r.getTagName()) {
		case "user_start_session": {
			for (Operator o : operators) {
				if (o.card.equals(card)) {
					String key = String.format("S%04d%08X", ++sessionCount, (int) (Math.random() * Integer.MAX_VALUE));
					sessions.put(key, o);
					a.set("skey", key).set("fio", o.name);
					return "";
				}
			}
			return "Нет доступа";
		}
		case "user_end_session":
			return sessions.remove(r.getAttribute("session")) != null ? "" : "error";
		case "admin_start_session":
			if (!admins.containsKey(card)) return "Нет доступа";
			a.set("fio", admins.get(card));
			return "";
		case "rate_table":
			for (Map.Entry<Integer, Integer> e : prices.entrySet()) a.child("rate", "size", e.getKey(), "price", e.getValue());
			return "";
		case "bsk_registration": {
			Cell c = cell(r);
			String refusal = refusal(card, c);
			if (refusal.isEmpty()) registered.put(card, c);
			return refusal;
		}
		case "bsk_sale": {
			Cell c = cell(r);
			String refusal = refusal(card, c);
			if (!refusal.isEmpty()) return refusal;
			int btime = num(r, "btime");
			if (btime <= 0 || card.isEmpty()) return "error";
			Card k = new Card();
			k.id = card;
			k.cell = c;
			k.act = now;
			k.end = now + btime * 60000L;
			k.btime = btime;
			k.paid = num(r, "sum");
			k.active = true;
			c.card = k;
			cards.put(card, k);
			registered.remove(card);
			a.set("cell_num", c.num).set("end_time", fmt.format(new Date(k.end)));
			return "";
		}
		case "bsk_surcharge": {
			Card k = cards.get(card);
			int payTime = num(r, "pay_time");
			if (k == null || !k.active || payTime <= 0) return "error";
			k.end += payTime * 60000L;
			k.btime += payTime;
			k.paid += num(r, "pay_sum");
			a.set("end_time", fmt.format(new Date(k.end)));
			return "";
		}
		case "bsk_try_return": {
			Card k = cards.get(card);
			if (k == null || !k.active) return "error";
			a.set("btime", k.btime).set("sum", k.paid);
			return "";
		}
		case "bsk_return": {
			Card k = cards.get(card);
			if (k == null || !k.active) return "error";
			release(k);
			a.set("cell_num", k.cell.num);
			return "";
		}
		case "card_info": {
			Card k = cards.get(card);
			if (k == null) return "no_info";
			int payTime = payTime(k, now);
			a.set("status", k.active ? "active" : "completed").set("act_time", fmt.format(new Date(k.act)))
					.set("end_time", fmt.format(new Date(k.end))).set("time", fmt.format(new Date(now)))
					.set("keep", k.active ? "yes" : "no").set("need_pay", payTime > 0 ? "yes" : "no")
					.set("completed", k.completed ? "yes" : "no").set("btime", k.btime)
					.set("pay_sum", payTime / 60 * price(k.cell.size)).set("pay_time", payTime)
					.set("hall", k.cell.hall).set("cell_num", k.cell.num).set("sec_index", k.cell.secIndex)
					.set("sec_num", k.cell.secNum).set("cell_index", k.cell.cellIndex);
			return "";
		}
		case "cells": {
			int hall = num(r, "hall"), first = num(r, "first_section"), last = num(r, "last_section");
			if (!halls().contains(hall)) return "error";
			cellsAnswer(a, now);
			for (Cell c : cells) {
				if (c.hall == hall && c.secIndex >= first && c.secIndex <= last) cellChild(a, c, now);
			}
			return "";
		}
		case "state_cells": {
			int hall = num(r, "hall"), n = num(r, "cell_num");
			for (Cell c : cells) {
				if (c.hall == hall && c.num == n) {
					cellsAnswer(a, now);
					cellChild(a, c, now);
					return "";
				}
			}
			return "Ячейка не найдена";
		}
		case "ping": {
			int free = 0;
			for (Cell c : cells) free += isFree(c) ? 1 : 0;
			a.set("time", fmt.format(new Date(now))).set("free_cells", free).set("free_cards", registered.size())
					.set("antiterror", antiterror ? "yes" : "no").set("state", antiterror ? "Включен режим антитеррор" : "");
			return "";
		}
		case "set_antiterror":
			antiterror = true;
			return "";
		case "reset_antiterror":
			antiterror = false;
			return "";
		case "admin_root_access": {
			Cell c = cell(r);
			String v = r.getAttribute("access");
			if (c == null || !(v.equals("yes") || v.equals("no"))) return "error";
			c.root = v.equals("yes");
			return "";
		}
		case "cell_enable": {
			Cell c = cell(r);
			String v = r.getAttribute("active");
			if (c == null || !(v.equals("yes") || v.equals("no"))) return "error";
			c.enabled = v.equals("yes");
			return "";
		}
		case "free_cell": {
			Cell c = cell(r);
			if (c == null) return "error";
			if (c.card != null) {
				a.set("card", c.card.id);
				release(c.card);
			}
			return "";
		}
		case "tariff_wc": {
			Integer sum = tariffs.get(r.getAttribute("service"));
			if (sum == null) return "error";
			a.set("rate_sum", sum).set("time", 60);
			return "";
		}
		case "tariff_new": {
			String service = r.getAttribute("service");
			int sum = num(r, "sum");
			if (!tariffs.containsKey(service) || sum <= 0) return "error";
			tariffs.put(service, sum);
			return "";
		}
		case "service_sale": {
			String service = r.getAttribute("service");
			int sum = num(r, "sum");
			if (!tariffs.containsKey(service) || sum < 0) return "error";
			serviceSales.add(service + " " + sum);
			a.set("sales", serviceSales.size());
			return "";
		}
		case "operators":
			for (Operator o : operators) a.child("operator", "id", o.id, "name", o.name);
			return "";
		case "operator_change_pwd": {
			int id = num(r, "id");
			if (card.isEmpty() || admins.containsKey(card)) return "error";
			Operator found = null;
			for (Operator o : operators) {
				if (o.id == id) found = o;
				else if (o.card.equals(card)) return "Карта уже используется";
			}
			if (found == null) return "error";
			found.card = card;
			if (!r.getAttribute("name").isEmpty()) found.name = r.getAttribute("name");
			return "";
		}
		default:
			return "unknown command";
		}
	}

	/** Why a card may not take a cell, or "". "error" is a card that already holds a cell. */
	String refusal(String card, Cell c) {
		if (antiterror) return "Включен режим антитеррор";
		if (c == null) return "Ячейка не найдена";
		Card k = cards.get(card);
		if (card.isEmpty() || (k != null && k.active)) return "error";
		if (c.card != null) return "Ячейка занята";
		if (!c.enabled) return "Ячейка отключена";
		if (c.adm) return "Служебная ячейка";
		return "";
	}

	void release(Card k) {
		k.cell.card = null;
		k.active = false;
		k.completed = true;
	}

	Cell cell(Element r) {
		int sec = num(r, "sec_num"), index = num(r, "cell_index");
		for (Cell c : cells) {
			if (c.secNum == sec && c.cellIndex == index) return c;
		}
		return null;
	}

	static int num(Element r, String name) {
		return Integer.parseInt(r.getAttribute(name).trim());
	}

	int price(int size) {
		return prices.getOrDefault(size, 0);
	}

	/** Overdue minutes rounded up to whole hours (in minutes); 0 while the paid time lasts. */
	static int payTime(Card k, long now) {
		if (!k.active || now <= k.end) return 0;
		return (int) ((now - k.end + 3599999) / 3600000) * 60;
	}

	boolean isFree(Cell c) {
		return c.card == null && c.enabled && !c.adm;
	}

	TreeSet<Integer> halls() {
		TreeSet<Integer> h = new TreeSet<>();
		for (Cell c : cells) h.add(c.hall);
		return h;
	}

	void cellsAnswer(Answer a, long now) {
		a.set("time", fmt.format(new Date(now)));
		for (int h : halls()) {
			int free = 0;
			for (Cell c : cells) free += c.hall == h && isFree(c) ? 1 : 0;
			a.child("hall", "number", h, "free", free);
		}
	}

	void cellChild(Answer a, Cell c, long now) {
		int payTime = c.card == null ? 0 : payTime(c.card, now);
		a.child("cell", "hall", c.hall, "sec_index", c.secIndex, "sec_num", c.secNum, "cell_index", c.cellIndex,
				"cell_pos", c.cellPos, "cell_num", c.num, "cell_size", c.size, "isfree", isFree(c) ? "yes" : "no",
				"state", c.card == null ? "free" : "guard", "need_pay", payTime > 0 ? "yes" : "no",
				"pay_sum", payTime / 60 * price(c.size), "pay_time", payTime, "card", c.card == null ? "" : c.card.id,
				"active", c.enabled ? "yes" : "no", "root_access", c.root ? "yes" : "no", "adm_cell", c.adm ? "yes" : "no");
	}
}
