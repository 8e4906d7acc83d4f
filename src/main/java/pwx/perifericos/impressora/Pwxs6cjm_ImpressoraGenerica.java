/*
 * Sends text to an installed printer, either as a raw byte stream or, for a printer named
 * PDFCREATOR in any letter case, drawn line by line through Java 2D. It also lists the printers
 * the JVM can see. The public imprimir first undoes optional Base64 encoding, then chooses a path
 * by printer name. Both paths report failures through the log file written by logar and a message
 * dialog, not by throwing. The ps array is filled once, when the object is built, so
 * getNomesImpressoras and the raw path see only printers present then, while the PDF path does a
 * fresh lookup by name.
 */
package pwx.perifericos.impressora;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JOptionPane;

public class Pwxs6cjm_ImpressoraGenerica {

	private String[] nomesImpressoras = null;
	private DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
	/**
	 * Holds only services that accept Printable documents. getNomesImpressoras and the raw
	 * printing path share this one snapshot.
	 */
	private PrintService ps[] = PrintServiceLookup.lookupPrintServices(df, null);
	/**
	 * AUTOSENSE lets the print service work out the data format from the raw bytes sent by
	 * imprimir(2).
	 */
	private DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
	private String nomeComponente = "Pwxs6cjm_Impressora";

	/**
	 * Appends one timestamped line per call. If the write fails, the dialog shows both the I/O
	 * error and the original text, so the message still reaches the user.
	 */
	private static void logar(final String texto) {
		File file;
		// indexOf == 0 means the lowercased os.name starts with "win", as in "windows 10". Any
		// other system logs to /tmp/PerifericoLog.txt.
		if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0) {
			file = new File(System.getProperty("java.io.tmpdir").concat("PerifericoLog.txt"));
		} else {
			file = new File(System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator")
                + "PerifericoLog.txt");
		}
		// The true argument opens the file in append mode, so earlier entries are kept.
		try (FileOutputStream fos = new FileOutputStream(file, true)) {
            final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			fos.write((formatter.format(new Date()) +" - " + texto
                    + System.getProperty("line.separator")).getBytes());
			fos.flush();
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "Erro gravando arquivo de log:" + ioe.getMessage()+ System.getProperty("line.separator") + "Mensagem original:"
                + texto);
		}

	}

	/**
	 * Names come back in the same order as ps. If anything throws, the previous array is returned,
	 * which is null on a first call.
	 */
	public String[] getNomesImpressoras() {
		logar("Entrou no método getNomesImpressoras.zzz");
		try {

			// Listando as impressoras instaladas
			nomesImpressoras = new String[ps.length];
			int indice = 0;
			for (PrintService p : ps) {
				nomesImpressoras[indice++] = p.getName();
			}
		} catch (Throwable e) {
			logar("Erro no método listarImpressoras:" + e.toString());
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}
		return nomesImpressoras;
	}

	public boolean imprimir(String buffer, String impressoraConfigurada) {
		boolean resultado = false;
		try {
            // Se o conteúdo não estiver em Base64, é usado como veio
            try {
                // Any string that decodes without error is treated as Base64. An
                // IllegalArgumentException leaves buffer exactly as passed.
                byte[] decodedBytes = Base64.getDecoder().decode(buffer);
                buffer = new String(decodedBytes);
                // Runs only after a successful decode. It turns the two characters backslash and n
                // into the platform separator, so the decoded text A\nB prints as two lines.
                buffer = buffer.replaceAll("\\\\n", System.lineSeparator());
            } catch (Exception ex) {
            }

			// A null impressoraConfigurada throws here; the outer catch logs it and the method
			// returns false.
			if ("PDFCREATOR".equals(impressoraConfigurada.toUpperCase())) {
				resultado = imprimirPdf(buffer, impressoraConfigurada);
			} else {
				resultado = imprimir(buffer, false, impressoraConfigurada);
			}
		} catch (Exception e) {
			logar("Erro no método imprimir(1):" + e.toString());
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}
		return resultado;
	}

	/**
	 * When inicializacao is true, the printer is looked up but nothing is sent. Returns true when
	 * the printer was found (and, unless inicializacao, the job handed on), false otherwise.
	 */
	private synchronized boolean imprimir(final String buffer, final boolean inicializacao,
                                          final String impressoraConfigurada) {
		try {
			logar("Entrou no método imprimir(2).");
			// run yields true or null. Boolean.TRUE.equals maps null, and so every failure, to
			// false.
			return Boolean.TRUE.equals(AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					try {
						// Achando a impressora à partir da  parametrização:
						PrintService impressora = null;
						for (PrintService p : ps) {
							// Names are compared without regard to case, and the first matching
							// service wins.
							if (p.getName().toUpperCase().equals(impressoraConfigurada.toUpperCase())) {
								impressora = p;
								break;
							}
						}
						// Imprimindo...
						if (impressora != null) {
							DocPrintJob dpj = impressora.createPrintJob();
							InputStream stream = new ByteArrayInputStream(buffer.getBytes());
							Doc doc = new SimpleDoc(stream, flavor, null);
							// With inicializacao set, the job and document are built but never
							// sent, so true only confirms the printer exists.
							if (!inicializacao) {
								PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
								dpj.print(doc, aset);
							}
							return true;
						} else {
							JOptionPane.showMessageDialog(null,
									"Falha na inicialização da impressora." + System.getProperty("line.separator")
											+ "A impressora configurada (" + impressoraConfigurada
											+ ") não aparece na lista de impressoras instaladas.",
									"Pwxs6cjw_Impressora", JOptionPane.INFORMATION_MESSAGE);
							return null;
						}
					} catch (PrintException e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
					}
					return null;
				}
			}));
		} catch (Exception e) {
			logar("Erro no método imprimir(2):" + e.toString());
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}
		return false;
	}

	private synchronized boolean imprimirPdf(final String buffer, final String impressoraConfigurada) {
		boolean resultado = false;
		boolean erro = false;
		PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
		// Looks up by exact printer name for any flavor, independently of the ps snapshot.
		printServiceAttributeSet.add(new PrinterName(impressoraConfigurada, null));
		PrintService printServices[] = PrintServiceLookup.lookupPrintServices(null, printServiceAttributeSet);

		PrinterJob printerJob = PrinterJob.getPrinterJob();
		try {
			logar("Entrou no método imprimirPdf.");
			// An empty lookup result makes index 0 throw, and that is handled the same way as a
			// missing printer.
			printerJob.setPrintService(printServices[0]);
		} catch (ArrayIndexOutOfBoundsException | PrinterException e ) {
			logar("Erro no método imprimirPdf:" + e.toString());
			JOptionPane.showMessageDialog(null,
					"Falha na inicialização da impressora." + System.getProperty("line.separator")
							+ "A impressora configurada (" + impressoraConfigurada
							+ ") não aparece na lista de impressoras instaladas.",
					nomeComponente, JOptionPane.INFORMATION_MESSAGE);
			erro = true;
		}

		// Imprimindo...
		if (!erro) {
			PageFormat pageFormat = printerJob.defaultPage();
			Book book = new Book();
            // The whole buffer becomes one page, split into lines on the platform line separator.
            book.append(new Pagina(buffer.split(System.getProperty("line.separator"))), pageFormat);
			printerJob.setPageable(book);
			try {
				printerJob.print();
				resultado = true;
			} catch (PrinterException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		return resultado;
	}

	/**
	 * Draws all lines on a single page, starting near the top-left corner, in the graphics
	 * context's current font.
	 */
	private static class Pagina implements Printable {
		private final String[] linhas;

		public Pagina(String[] linhas) {
			this.linhas = linhas;
		}

		@Override
		public int print(Graphics graphics, PageFormat formatoPagina, int indicePagina) throws PrinterException {
			int x = 75;
			int y = 65;
			for (String linha : linhas) {
				// The baseline moves down before each line. With a font height of 15, the first
				// line sits at y 80 and the second at 95. There is no wrapping or page break, so
				// lines past the bottom of the page fall outside it.
				y += graphics.getFontMetrics().getHeight();
				graphics.drawString(linha, x, y);
			}
			// The Book holds one page, so only index 0 is requested.
			return PAGE_EXISTS;
		}

	}

}
