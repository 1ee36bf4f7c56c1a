package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum FileType {

	//generic, images and media
	unknown("application/unknown",false,"dat"),
	binary("application/octet-stream",false,"bin","exe"),
	png("image/png",true,"png"),
	jpeg("image/jpeg",true,"jpg","jpeg"),
	gif("image/gif",true,"gif"),
	tiff("image/tiff",false,"tif","tiff"),
	ico("image/x-icon",false,"ico"),
	mpeg4audio("audio/mp4",true,"m4a"),
	mpeg4video("video/mp4",true,"mp4"),
	mpegVideo("video/mpeg",true,"mpeg"),
	mpeg3(new String[] {"audio/mp3","audio/mpeg"},true,"mp3"),
	mov("video/quicktime",true,"mov"),

	//text and markup
	html("text/html",false,"htm","html"),
	css("text/css",false,"css"),
	scss("text/x-scss",false,"scss"),
	plaintext("text/plain",false,"txt"),
	json("application/json",false,"json"),
	map("application/x-navimap",false,"map"),
	markdown("text/markdown",false,"md"),
	csv("text/csv","csv"),
	xml("text/xml",false,"xml"),

	//programming and scripting
	java("text/plain",false,"java"),
	javascript("application/javascript","js"),
	javascriptXml("application/javascript","jsx"),
	typescript("text/plain",false,"ts"),
	typescriptXML("application/x-typescript",false,"tsx"),
	c("text/plain",false,"c"),
	python("text/plain",false,"py"),
	cSharp("text/plain",false,"cs"),
	php("text/plain",false,"php"),
	swift("text/plain",false,"swift"),
	visualBasic("text/plain",false,"vb"),


	//documents
	pdf("application/pdf",false,"pdf"),
	doc("application/msword",false,"doc"),
	docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document",true,"docx","docm","dotx","dotm"),

	xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",true,"xlsx"),

	pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation",true,"pptx"),

	fp7("application/x-filemaker",false,"fp7"),
	fmp12("application/x-filemaker",false,"fmp12"),

	//compressed (archives)
	zip("application/zip",true,"zip"),
	gzip(new String[] {"application/gzip", "application/x-gzip"},true,"gzip","gz"),
	jar("application/java-archive",true,"jar"),
	war("application/java-archive",true,"war"),
	rar("application/x-compressed",true,"rar"),


	// fonts
	opentypefont("application/vnd.ms-fontobject","eot"),
	outlinefont("application/font-sfnt ","otf"),
	svg("image/svg+xml","svg"),
	truetypefont("application/font-sfnt","ttf"),
	woff("application/font-woff","woff"),
	woff2("font/woff2","woff2");

	// number of header bytes needed to detect every type we recognize by its header
	private static final int LONGEST_CHUNK_NEEDED = 516;

	// these are high-level headers for which we need to scan.
	private static final byte[] PNG_HEADER = new byte[] {(byte)0x89,0x50,0x4e,0x47};
	private static final byte[] PDF_HEADER = new byte[] {0x25,0x50,0x44,0x46};
	private static final byte[] JPEG_HEADER = new byte[] {(byte)0xff,(byte)0xd8,(byte)0xff};
	private static final byte[] GIF_HEADER = new byte[] {0x47,0x49,0x46,0x38};

	private static final byte[] TIFF_BIGENDIAN = new byte[] {0x4d,0x4d,0,0x2a};
	private static final byte[] TIFF_LITTLEENDIAN = new byte[] {0x49,0x49,0x2a,0};
	private static final byte[] DOC_BIGENDIAN = new byte[] {(byte)0xec,(byte)0xa5,(byte)0xc1,0x00};
	private static final byte[] DOC_LITTLEENDIAN = new byte[] {(byte)0xa5,(byte)0xec,0x00,(byte)0xc1};
	// need a deeper scan
	private static final byte[] ZIP_ARCHIVE = new byte[] {0x50,0x4b,0x03,0x04};

	private final List<String> mimeTypes;

	/**
	 * A list of extensions that this file could have. The first one is the preferred one.
	 */
	private final List<String> extensions;

	/**
	 * True if the file type is already compressed.
	 */
	private final boolean compressed;

	private static final java.util.logging.Logger log = Logger.getLogger(FileType.class.getName());

	FileType(String mimeType, String... exts) {

		this(mimeType,false,exts);
	}

	FileType(String aMimeType, boolean isCompressed, String... someExtensions) {
		this.mimeTypes = Collections.singletonList(aMimeType.toLowerCase().trim());
		this.compressed = isCompressed;
		this.extensions = Arrays.asList(someExtensions);
	}

	/**
	 * Use this constructor if you have multiple aliases for a single mime type. For example, the alias for mp3 is
	 * "audio/mp3" and also "audio/mpeg". Both of those aliases can be used.
	 */
	FileType(String[] aliases, boolean isCompressed, String... someExtensions) {
		this.mimeTypes = Arrays.stream(aliases).map(eachType->eachType.toLowerCase().trim()).collect( Collectors.toList());
		this.compressed = isCompressed;
		this.extensions = Arrays.asList(someExtensions);
	}

	/**
	 * Returns the preferred extension, which is the first one given to the constructor.
	 *
	 * @see #extensions
	 */
	public String getPrimaryExtension() {
		return this.extensions.get(0);
	}

	public String getMimeType() {
		return this.mimeTypes.get(0);
	}

	/**
	 * Gets the file type based on the suffix of the file.
	 * For example, given <code>"Fliers.docx"</code>, we will return FileType.docx.
	 * See the code for which extensions we support.
	 * Return binary instead of null.
	 * If the filename ends with a slash, we will return binary without any processing.
	 */
	public static @NotNull FileType fileTypeForFileName(String filename) {
		if (!filename.endsWith("/")) {
			String suffix = filename.substring(filename.lastIndexOf('.')+1).toLowerCase();
			for (FileType fileType : FileType.values()) {
				if (fileType.extensions.contains(suffix))
					return fileType;
			}
			log.info("Could not determine file type for '" + filename + "'; will use binary");
		}
		return FileType.binary;
	}

	/**
	 * Gets the file type based on the mime type of the file, ignoring any attributes.
	 * For example, given <code>"text/xml; charset=UTF-8"</code>, we will return FileType.xml.
	 * See the code for which mime types we support.
	 * Return unknown instead of null.
	 */
	public static @NotNull FileType fileTypeForMimeType(@Nullable String mimeType) {
		if (!StringUtils.isEmpty(mimeType,true)) {
			String compareTo = StringUtils.textBefore(mimeType.toLowerCase().trim(),";",true);
			for (FileType value : FileType.values()) {
				if (value.mimeTypes.contains(compareTo)) {
					return value;
				}
			}
		}

		// still here?
		return FileType.unknown;
	}

	/**
	 * Returns true if this type of file is already compressed.
	 *
	 * @see #fileTypeForFileName(String)
	 * @see #fileTypeForMimeType(String)
	 */
	public boolean isCompressed() {
		return this.compressed;
	}

	/**
	 * Reads the start of the stream to guess the file type, then resets the stream to where it was.
	 *
	 * @param content The stream to examine.
	 * @return The most likely file type, or {@link #unknown} if it could not be told.
	 * @throws FullScanNeededException if the content is a zip archive, which needs a deeper scan.
	 * @see #fileTypeForMimeType(String)
	 */
	public static FileType guessTypeFromHeader(BufferedInputStream content)
			throws IOException, FullScanNeededException{
		content.mark(LONGEST_CHUNK_NEEDED);
		try {
			byte[] check = new byte[LONGEST_CHUNK_NEEDED];
			int lengthRead = content.read(check);
			FileType result = guessTypeFromHeader(check,lengthRead);
			if (result==zip) {

				throw new FullScanNeededException(zip);
			}
			else return result;
		} finally {
			content.reset();
		}
	}

	/**
	 * This method looks for some header indicating the file type. Detecting a Word document needs at least
	 * 516 bytes.
	 *
	 * @return The presumed file type, or {@link #unknown} if we could not tell.
	 */
	public static FileType guessTypeFromHeader(byte[] check, int numBytes) {
		if (numBytes>=3) {
			byte[] searchFor = Arrays.copyOf(check,3);
			if (Arrays.equals(searchFor,JPEG_HEADER))
				return jpeg;
		}
		if (numBytes>=4) {
			byte[] searchFor = Arrays.copyOf(check,4);
			if (Arrays.equals(searchFor,PNG_HEADER))
				return png;
			if (Arrays.equals(searchFor,PDF_HEADER))
				return pdf;
			if (Arrays.equals(searchFor,GIF_HEADER))
				return gif;
			if (Arrays.equals(searchFor,TIFF_BIGENDIAN) || Arrays.equals(searchFor,TIFF_LITTLEENDIAN))
				return tiff;
			if (Arrays.equals(searchFor,ZIP_ARCHIVE))
				return zip;
		}

		// Word (doc) files have their signature 512 bytes in
		if (numBytes>=(512+4)) {
			byte[] searchFor = new byte[4];
			System.arraycopy(check,512,searchFor,0,4);
			if (Arrays.equals(searchFor,DOC_BIGENDIAN) || Arrays.equals(searchFor,DOC_LITTLEENDIAN))
				return doc;
		}

		log.info("Unable to determine file type based on first " + numBytes
				+ " bytes of file. Showing these bytes in UTF-8 encoding: "
				+ new String(check, 0, Math.max(numBytes, 0), StandardCharsets.UTF_8));
		return unknown;
	}

	/**
	 * This method looks for some header(s) indicating the file type; zip archives are scanned further to
	 * recognize Word, Excel and PowerPoint files. The input stream is closed when done.
	 *
	 * @return The probable file type, or {@link #unknown} if we were not able to tell
	 */
	public static FileType guessTypeFromContents(InputStream content)
			throws IOException {
		try {

			if (!content.markSupported())
				content = new BufferedInputStream(content);
			content.mark(LONGEST_CHUNK_NEEDED);

			try {
				byte[] check = new byte[LONGEST_CHUNK_NEEDED];
				int lengthRead = content.read(check);
				FileType result = guessTypeFromHeader(check,lengthRead);
				if (result!=FileType.zip)
					return result;
			} finally {
				content.reset();
			}
			return guessTypeFromZip(new ZipInputStream(new BufferedInputStream(content,64<<10)));
		} finally {
			content.close();
		}
	}

	/**
	 * Returns a {@link #docx}, {@link #pptx}, {@link #xlsx}, or {@link #unknown}
	 *
	 * @param zipInputStream The caller is in charge of closing it
	 * @return See the method javadoc.
	 */
	private static FileType guessTypeFromZip(ZipInputStream zipInputStream)
			throws IOException {

		ZipEntry firstEntry = zipInputStream.getNextEntry();

		//Office Open XML files start with [Content_Types].xml
		if (firstEntry!=null && "[Content_Types].xml".equals(firstEntry.getName())) {

			String textContents = IOUtils.inputStreamAsString(zipInputStream);
			if (textContents.contains("PartName=\"/word/document.xml\""))
				return FileType.docx;
			else if (textContents.contains("PartName=\"/ppt/presentation.xml\""))
				return FileType.pptx;
			else if (textContents.contains("PartName=\"/xl/workbook.xml\""))
				return FileType.xlsx;
		}

		return FileType.unknown;
	}

	/**
	 * Returns true if we have a rough enough mime type match. For example, <code> doesMimeTypeMatch("text/html","text/html; charset=UTF-8")</code> would
	 * return true since we just peel off the character set suffix and do a case-insensitive compare.
	 */
	public static boolean doesMimeTypeMatch(String mime1, String mime2) {
		mime1 = StringUtils.textBefore(mime1,";",true).trim();
		mime2 = StringUtils.textBefore(mime2,";",true).trim();

		return mime1.equalsIgnoreCase(mime2);
	}
}
