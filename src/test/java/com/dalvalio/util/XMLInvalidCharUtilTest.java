package com.dalvalio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XMLInvalidCharUtilTest {
	@Test
	void textIsCleanedAndEscaped() {
		assertEquals("red bold plain", XMLInvalidCharUtil.removeValidChars("\u001B[31mred \u001B[1;31mbold\u001B[m \u0000plain"));
		assertEquals("say \\\"hi\\\"\\n", XMLInvalidCharUtil.escapeJava("say \"hi\"\n"));
	}
}
