/*
 * Tests of jtpl's Template on the rules the details pages rest on. Each parse of a block stores
 * its text with the variables as they are at that moment, and nested output is consumed by the
 * enclosing parse. out() emits the top level with its variables at call time, placing parsed
 * blocks in template order and leaving out blocks that were never parsed.
 */
package net.sourceforge.jtpl;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

/** The template rules the details pages rest on. */
public class TemplateTest {

	@Test
	public void blocksShowInTemplateOrderWithTheVariablesOfTheirParse() throws IOException {
		Template t = new Template(new StringReader("<style>p { margin: 0; }</style><h1>{title}</h1>"
				+ "<!-- BEGIN: a -->A{x}<!-- END: a -->"
				+ "<!-- BEGIN: b -->[<!-- BEGIN: c -->c{x}<!-- END: c -->{y}]<!-- END: b -->"
				+ "<!-- BEGIN: unparsed -->U<!-- END: unparsed -->"));
		t.assign("x", "1");
		t.parse("b.c");
		t.assign("x", "2");
		t.parse("b.c");
		// b shows its nested blocks; y was never assigned and stays empty
		t.parse("b");
		// a is parsed after b but shows before it, with x as it was at its parse
		t.parse("a");
		t.assign("x", "3");
		t.assign("title", "T");
		// Braces around text that is not a plain name, as in the style rule, stay literal. x = 3
		// comes after every parse and so shows nowhere, while title is filled in at out() time.
		assertEquals("<style>p { margin: 0; }</style><h1>T</h1>A2[c1c2]", t.out());
		// a block parsed again adds a copy; its nested blocks' output was taken by the first parse
		t.parse("b");
		assertEquals("<style>p { margin: 0; }</style><h1>T</h1>A2[c1c2][]", t.out());
	}
}
