/*
 * Checks every format of File > Export against one PostgreSQL connection, which @BeforeClass opens
 * and all tests share along with a temporary output directory. The tests load data through
 * DataBrowserTest's helpers or run a query through QueryEditorTest. export starts a menu action
 * off the test thread, picks the target file, answers the success message and returns the file's
 * text. The checks cover which formats keep quick join columns, how quotes, markup and tabs are
 * escaped, and whether exported SQL runs back in PostgreSQL.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Export through File > Export..., from table data with a quick join and from the query editor. */
public class ExportTest {
	private static WindowManager wm;
	private static Interface ui;
	private static File dir;

	@BeforeClass
	public static void open() throws Exception {
		wm = windowManager();
		ui = connect(wm, bookmark("PostgreSQL"));
		dir = Files.createTempDirectory("export").toFile();
	}

	@AfterClass
	public static void close() throws Exception {
		closeAll(wm);
	}

	/** Runs an export menu item, picks the file and answers the success sheet. */
	static String export(Runnable menuItem, String name, String type) throws Exception {
		// later lets the menu action block on its file chooser and message while this thread
		// drives them.
		later(menuItem);
		File file = new File(dir, name);
		QueryEditorTest.chooseFile(file);
		// The success message must name the format being exported.
		assertTrue(answer("Okay").contains(type + " Exported Successfully"));
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void tableDataExportsKeepQuickJoinColumnsInCsvTsvAndHtmlOnly() throws Exception {
		DataBrowser browser = DataBrowserTest.open(ui, "orders");
		DataBrowserTest.joinCustomerName(browser);
		DataBrowserTest.filter(browser, "orders.id = 2", "");
		// CSV quotes the header and text values but not numbers or dates, and the output ends with
		// an empty line.
		assertEquals("\"id\",\"customer_id\",\"name\",\"amount\",\"placed\"\n2,2,\"Bob\",7.25,2026-02-03\n\n", export(ui::exportAsCSV, "orders.csv", "CSV"));
		// TSV quotes every value, numbers included.
		assertEquals("\"id\"\t\"customer_id\"\t\"name\"\t\"amount\"\t\"placed\"\n\"2\"\t\"2\"\t\"Bob\"\t\"7.25\"\t\"2026-02-03\"\n\n", export(ui::exportAsTSV, "orders.tsv", "TSV"));
		String html = export(ui::exportAsHTML, "orders.html", "HTML");
		assertTrue(html, html.contains("<td class=\"h\" NOWRAP>name</td>") && html.contains("<td NOWRAP>Bob</td>"));
		String sql = export(ui::exportAsSQL, "orders.sql", "SQL");
		// The INSERT lists only the table's four own columns, so the joined name is left out of
		// SQL, as it is of XML below.
		assertTrue(sql, sql.contains("INSERT INTO \"public\".\"orders\" (\"id\", \"customer_id\", \"amount\", \"placed\") values(2, 2, 7.25, "));
		String xml = export(ui::exportAsXML, "orders.xml", "XML");
		assertTrue(xml, xml.contains("<customer_id>2</customer_id>") && !xml.contains("<name>"));
	}

	@Test
	public void markupQuotesAndTabsInNamesAndCellsKeepTheirPlace() throws Exception {
		DataBrowserTest.open(ui, "Notes");
		String xml = export(ui::exportAsXML, "notes.xml", "XML");
		// Parsing with a real XML parser proves the markup characters and quotes were escaped and
		// come back unchanged.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("a<b & \"c\"\td", document.getElementsByTagName("note_text").item(0).getTextContent());
		// CSV doubles the inner quotes, and the tab stays inside the quoted field.
		assertEquals("\"id\",\"note text\"\n1,\"a<b & \"\"c\"\"\td\"\n\n", export(ui::exportAsCSV, "notes.csv", "CSV"));
		assertEquals("\"id\"\t\"note text\"\n\"1\"\t\"a<b & \"\"c\"\"\td\"\n\n", export(ui::exportAsTSV, "notes.tsv", "TSV"));
	}

	@Test
	public void sqlExportOfDatesRunsBackInPostgreSQL() throws Exception {
		DataBrowserTest.open(ui, "orders");
		String sql = export(ui::exportAsSQL, "dates.sql", "SQL");
		try (Connection c = DriverManager.getConnection(PG_URL + DB, "postgres", "")) {
			// With autocommit off, the delete and reinserts are rolled back at the end, leaving
			// orders as the other tests expect.
			c.setAutoCommit(false);
			// Folds every row's id, amount and date into one string in id order, so a single
			// comparison covers the whole table.
			String query = "SELECT string_agg(id || ' ' || amount || ' ' || placed, ',' ORDER BY id) FROM orders";
			ResultSet before = c.createStatement().executeQuery(query);
			before.next();
			run(c, "DELETE FROM orders");
			// Only the INSERT lines of the export are executed.
			for (String line : sql.split("\n"))
				if (line.startsWith("INSERT")) run(c, line);
			ResultSet after = c.createStatement().executeQuery(query);
			after.next();
			assertEquals(before.getString(1), after.getString(1));
			c.rollback();
		}
	}

	@Test
	public void queryResultsExportAsCsv() throws Exception {
		// QueryEditorTest's helpers act on its static ui, so it is pointed at this connection
		// first.
		QueryEditorTest.ui = ui;
		assertEquals("Row Count: 2", QueryEditorTest.execute("SELECT name, city FROM customers ORDER BY id"));
		assertEquals("\"name\",\"city\"\n\"Ann\",\"Oslo\"\n\"Bob\",\"Rome\"\n\n", export(ui::exportAsCSV, "query.csv", "CSV"));
	}
}
