/*
 * A small template engine written for this project. It replaces the jtpl library
 * (net.sourceforge.jtpl), which no package registry serves, with the members the app calls.
 *
 * Syntax: {name} is a variable (identifiers only, so CSS and script braces survive), and
 * <!-- BEGIN: name --> ... <!-- END: name --> is a block; blocks may nest. The file itself is the
 * implicit root block, so block paths never start with "main".
 */
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern TAG = Pattern
			.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.]+)\\s*-->");
	private static final Pattern VAR = Pattern
			.compile("\\{([A-Za-z_][A-Za-z0-9_]*)\\}");

	/** a block: literal text parts and child blocks in template order, plus its parsed output */
	private static class Block {
		final String name;
		final ArrayList<Object> parts = new ArrayList<Object>();
		final LinkedHashMap<String, Block> children = new LinkedHashMap<String, Block>();
		final StringBuilder output = new StringBuilder();

		Block(String name) {
			this.name = name;
		}
	}

	private final Block root = new Block("");
	private final HashMap<String, String> vars = new HashMap<String, String>();

	/** reads the whole template; throws IOException on read errors or unbalanced blocks */
	public Template(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		reader.close();

		ArrayList<Block> stack = new ArrayList<Block>();
		stack.add(root);
		Matcher m = TAG.matcher(sb);
		int last = 0;
		while (m.find()) {
			Block current = stack.get(stack.size() - 1);
			current.parts.add(sb.substring(last, m.start()));
			last = m.end();
			String name = m.group(2);
			if (m.group(1).equals("BEGIN")) {
				Block child = new Block(name);
				current.parts.add(child);
				current.children.put(name, child);
				stack.add(child);
			} else if (stack.size() > 1 && current.name.equals(name)) {
				stack.remove(stack.size() - 1);
			} else {
				throw new IOException("Template: unexpected END of block " + name);
			}
		}
		if (stack.size() > 1) {
			throw new IOException("Template: block " + stack.get(stack.size() - 1).name
					+ " not closed");
		}
		root.parts.add(sb.substring(last));
	}

	/** sets a variable for all blocks; a null value renders as "" */
	public void assign(String name, String value) {
		vars.put(name, value);
	}

	/**
	 * renders the block at path ("a" or "a.b") with the current variables and appends it to the
	 * block's output, which its parent shows at the block's position; the block's children's
	 * output is consumed
	 */
	public void parse(String blockPath) {
		Block block = root;
		for (String name : blockPath.split("\\.")) {
			block = block.children.get(name);
			if (block == null) {
				throw new IllegalArgumentException("Template: no block " + blockPath);
			}
		}
		render(block, block.output);
		for (Block child : block.children.values()) {
			child.output.setLength(0);
		}
	}

	/** the root text with its top-level blocks' output; changes no state */
	public String out() {
		StringBuilder sb = new StringBuilder();
		render(root, sb);
		return sb.toString();
	}

	private void render(Block block, StringBuilder sb) {
		for (Object part : block.parts) {
			if (part instanceof Block) {
				sb.append(((Block) part).output);
				continue;
			}
			String text = (String) part;
			Matcher m = VAR.matcher(text);
			int last = 0;
			while (m.find()) {
				sb.append(text, last, m.start());
				String value = vars.get(m.group(1));
				if (value != null) {
					sb.append(value);
				}
				last = m.end();
			}
			sb.append(text, last, text.length());
		}
	}
}
