package com.nortetix.misc.office.xlsx;

import com.nortetix.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Note: For dates, if you want to pass them into database queries, Microsoft
 * and Java count dates differently! Java marks the start date as January 1,
 * 1970. Microsoft marks it as January 1, 1900, which isn't a date that Java
 * supports. Also, Microsoft has leap year issues. See:
 * 
 * https://docs.microsoft.com/en-us/office/troubleshoot/excel/1900-and-1904-
 * date-system
 * </p>
 */
public class XLSXReader implements AutoCloseable {
	private final static Logger log = Logger.getLogger(XLSXReader.class.getName());
	
    /**
     * Accepts only minus and plus signs, digits, '.', 'e' and 'E'. A loose match such as "--" fails in
     * BigDecimal and is kept as a String.
     */
    private static final Pattern NUMERIC = Pattern.compile("^[\\-+0-9.eE]+$");	

	/**
	 * The input stream of the xlsx file
	 */
	private final ZipInputStream	stream;
		
	private SAXParserFactory factory;
	
	private ArrayList<String> sharedStrings = new ArrayList<>(); 
	
	private List<Sheet> sheets = new ArrayList<>();
	
	private transient boolean didRead;
	
	private Map<Integer,String> sheetNamesByNumber = new HashMap<>(3);

	public XLSXReader(
		final ZipInputStream stream
	) throws FileNotFoundException {		
		this.stream = stream;

		factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// Do not resolve external entities or DTDs from the spreadsheet XML.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException e) {
			// An unsupported feature is only logged, and construction still succeeds.
			log.log(Level.WARNING, "Could not disable external entities", e);
		}
	}
	
	public List<Sheet> getSheets() throws IOException {
		// The zip stream can be read only once, so later calls return the sheets from the first
		// read.
		if (!didRead) {
			try {
				_read();
				// Zip entry order need not follow sheet numbers, so the sheets are sorted after
				// reading.
				Collections.sort(sheets);
			} catch (SAXException e) {
				throw new IOException(e);
			} catch (ParserConfigurationException e) {
				throw new IOException(e);
			}
		}
		
		return sheets;
	}

	private void _read()
	throws IOException, SAXException, ParserConfigurationException {
		Matcher sheetMatcher;
		// Matches only top-level sheet entries such as "xl/worksheets/sheet3.xml".
		Pattern sheetPattern = Pattern.compile("^xl/worksheets/sheet([0-9]+)\\.xml$");
		ZipEntry eachEntry;
		// Entries are handled in zip order. A sheet read before xl/workbook.xml gets a null name,
		// while shared strings may come in any order because they are resolved lazily.
		while ((eachEntry=stream.getNextEntry())!=null) {
			if (eachEntry.getName().equals("xl/sharedStrings.xml")) {
				_parseSharedStrings();
				continue;
			} else if (eachEntry.getName().equals("xl/workbook.xml")) {
				_parseWorkbookXml();
				continue;
			} else if ((sheetMatcher=sheetPattern.matcher(eachEntry.getName())).find()) {
				_parseSheet(Integer.parseInt(sheetMatcher.group(1)));
			}
		}

		didRead = true;
	}
	
	private void _parseWorkbookXml()
	throws IOException, SAXException, ParserConfigurationException {
		parseXML(new DefaultHandler() {
			@Override
			public void startElement(
				String uri,
				String localName,
				String qName,
				Attributes attributes
			) throws SAXException {
				if (qName.equals("sheet")) {
					String sheetName = attributes.getValue("name");
					String sheetId = attributes.getValue("sheetId");
					// A missing or non-numeric sheetId throws NumberFormatException.
					sheetNamesByNumber.put(Integer.parseInt(sheetId),sheetName);
				}
			}
		});
	}

	private void _parseSheet(
		final int sheetNumber
	) throws SAXException, ParserConfigurationException, IOException {
		List<Row> rows = new ArrayList<>();
		List<IColumn> columns = new ArrayList<>();
		
		parseXML(new DefaultHandler() { 
			public IColumn columnValue;
			public String columnType;
			public long columnStyle;
			public final StringBuilder columnText = new StringBuilder();
			public boolean inFormula;

			@Override
			public void startElement(
				String uri,
				String localName,
				String qName,
				Attributes attributes
			) throws SAXException {
				if ("c".equals(qName)) {
					columnType = attributes.getValue("t");
					String styleValue = attributes.getValue("s");
					// A cell without an "s" attribute uses style 0.
					columnStyle = (styleValue==null) ? 0 : Long.parseLong(styleValue);
					if (columnType==null) {
						columnType = "";
					}
					
					columnValue = null;
					columnText.setLength(0);
				} else if ("v".equals(qName)) {
					// A formula cell holds its formula text in <f> before the value.
					columnText.setLength(0);
				} else if ("f".equals(qName)) {
					inFormula = true;
				}
			}
			
			@Override
			public void characters(
				char[] ch,
				int start,
				int length
			) throws SAXException {
				// columnType is non-null only between a cell's start and end tags, so text outside
				// cells is ignored.
				if (columnType!=null && !inFormula) {
					// The parser may hand a cell's text over in pieces (e.g. around "&amp;"), so
					// the value is taken from all of it so far.
					String v = columnText.append(ch, start, length).toString();
					
					// A cell of type 's' holds an index into the shared string table,
					// type 'str' holds the text itself, anything else holds a value
					// that is converted by objectFor().
					
					if ("s".equals(columnType)) {
						columnValue = new ReferenceColumn(sharedStrings,Integer.parseInt(v));
					} else if ("str".equals(columnType)) {
						columnValue = new FlatColumn(v);
					} else {
						columnValue = new FlatColumn(objectFor(v,columnStyle));
					}
				}
			}

			private Object objectFor(final String v,final long columnStyle) {
				if (v == null || v.isEmpty()) return null;
				
				// Style indexes 37 and 38 yield Integer; Integer.valueOf throws on fractional or
				// out-of-range text.
				switch ((int)columnStyle) {
					case 38:
						return Integer.valueOf(v);
					case 37:
						return Integer.valueOf(v);
					default:
						// Numeric text becomes a BigDecimal; anything else stays a String.
						if (NUMERIC.matcher(v).matches()) {
							try {
								return new BigDecimal(v);
							} catch (Exception e) {
								log.log(Level.WARNING,"Could not parse '" + v + "' as BigDecimal",e);
								return v;
							}
						} else {
							return v;
						}
				}
			}

			@Override 
			public void endElement(
				String uri,
				String localName,
				String qName
			) throws SAXException {
				if ("row".equals(qName)) {
					// The row gets a copy because the same columns list is cleared and reused for
					// the next row.
					rows.add(new Row(new ArrayList<>(columns)));
					columns.clear();
				} else if ("f".equals(qName)) {
					inFormula = false;
				} else if ("c".equals(qName)) {
					columnType = null;
					// A cell element with no text still takes a slot as FlatColumn(null), so
					// positions within the row are kept.
					columns.add((columnValue==null) ? new FlatColumn(null) : columnValue);	
				}
			}
		});
		
		sheets.add(new Sheet(sheetNamesByNumber.get(sheetNumber), rows, sheetNumber));
	}
	
	/**
	 * Reads the shared string table; each &lt;si&gt; element becomes one entry.
	 */
	private void _parseSharedStrings()
	throws SAXException, ParserConfigurationException, IOException {
		parseXML(new DefaultHandler() {
			StringBuilder currentText = new StringBuilder();
			
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// Text accumulates across all runs inside one si element, so rich text split over
				// several t elements becomes one string.
				currentText.append(ch, start, length);
			}

			@Override 
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if ("si".equals(qName)) {
					// The list index equals the shared string index that type "s" cells refer to.
					sharedStrings.add(currentText.toString());
					currentText.setLength(0);
				}
			}
		});
	}
	
	private void parseXML(
		final DefaultHandler t
	) throws IOException, SAXException, ParserConfigurationException {
		// A new parser is made for each entry from the shared, configured factory.
		final SAXParser	saxParser = factory.newSAXParser();
		// The parser closes its input when it finishes. Blocking close keeps the ZipInputStream
		// open for the next getNextEntry().
		saxParser.parse(new FilterInputStream(stream) {
			@Override
			public void close() throws IOException {
				// Don't allow anyone to close it, because we are typically
				// in the for-loop reading the zip file.
				log.log(Level.FINE,"Not closing");
			}			
		},t);
	}
	
	@Override
	public void close() throws IOException {
		// This closes the ZipInputStream that was passed to the constructor.
		IOUtils.closeQuietly(stream);
	}
}
