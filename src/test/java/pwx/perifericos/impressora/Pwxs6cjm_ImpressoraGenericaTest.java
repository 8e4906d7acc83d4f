/*
 * Exercises the printer class end to end and checks its visible effects: the installed-printer
 * list, the bytes appended to the GENERICA output file, new PDFs read back with pdftotext, error
 * dialogs closed from the test thread, and log lines. Printing finishes asynchronously, so every
 * check polls until PRAZO runs out. Each check first records the file sizes or PDF lists, so
 * output left by earlier runs is ignored.
 */
package pwx.perifericos.impressora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * Runs against the stand-in printers of stubs/impressoras.sh, under a display (xvfb-run -a).
 */
class Pwxs6cjm_ImpressoraGenericaTest {

	/**
	 * Folder the printers write to; GENERICA.txt keeps growing with each job sent to GENERICA.
	 */
	private static final File SAIDAS = new File("/tmp/impressoras");
	private static final File GENERICA = new File(SAIDAS, "GENERICA.txt");
	/**
	 * Timeout in milliseconds shared by every polling loop.
	 */
	private static final long PRAZO = 30000;

	private final Pwxs6cjm_ImpressoraGenerica impressora = new Pwxs6cjm_ImpressoraGenerica();

	@Test
	void listaAsImpressorasInstaladas() {
		List<String> nomes = Arrays.asList(impressora.getNomesImpressoras());
		assertTrue(nomes.contains("GENERICA") && nomes.contains("PDFCREATOR"), nomes.toString());
	}

	@Test
	void imprimeBase64DecodificadoNaImpressoraCruaSemDiferenciarMaiusculas() throws Exception {
		// The "\\n" here is a backslash followed by n; once decoded from Base64 it is expected to
		// come out as a real line separator.
		String texto = "Base64 linha 1\\nBase64 linha 2";
		String base64 = Base64.getEncoder().encodeToString(texto.getBytes("UTF-8"));
		// The lowercase name is still expected to reach GENERICA.
		imprimirCru(base64, "generica", "Base64 linha 1" + System.lineSeparator() + "Base64 linha 2");
	}

	@Test
	void textoQueNaoEBase64ChegaComoVeio() throws Exception {
		// Without Base64 the backslash-n pair is expected to stay untouched.
		imprimirCru("Texto puro\\n sem Base64", "GENERICA", "Texto puro\\n sem Base64");
	}

	@Test
	void imprimeAsLinhasNumaPaginaPdf() throws Exception {
		// Snapshot of the existing PDFs, so only files created by this call are inspected.
		List<File> antes = pdfs();
		String base64 = Base64.getEncoder().encodeToString("Pagina PDF 1\\nPagina PDF 2".getBytes("UTF-8"));
		assertTrue(impressora.imprimir(base64, "PDFCREATOR"));
		long limite = System.currentTimeMillis() + PRAZO;
		while (System.currentTimeMillis() < limite) {
			for (File pdf : pdfs()) {
				if (!antes.contains(pdf)) {
					Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
					// The "\\A" delimiter makes the whole output a single token.
					Scanner saida = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
					String texto = saida.hasNext() ? saida.next() : "";
					if (p.waitFor() == 0 && texto.contains("Pagina PDF 1\nPagina PDF 2")) {
						// pdftotext ends each page with a form feed, and split drops trailing
						// empty strings, so one page gives length 1.
						assertEquals(1, texto.split("\f").length, "uma página só");
						return;
					}
				}
			}
			Thread.sleep(200);
		}
		fail("nenhum PDF novo com as duas linhas em " + SAIDAS);
	}

	@Test
	void falhasMostramDialogoERetornamFalse() throws Exception {
		String naoInstalada = "A impressora configurada (%s) não aparece na lista de impressoras instaladas.";
		assertTrue(comDialogo("abc", "NAOEXISTE").contains(String.format(naoInstalada, "NAOEXISTE")));
		assertTrue(comDialogo("abc", "PDFCreator").contains(String.format(naoInstalada, "PDFCreator")));
		// For a null name only the dialog and the false result are checked.
		comDialogo("abc", null);
	}

	@Test
	void cadaChamadaDeixaUmaLinhaNoLog() throws Exception {
		File log = new File("/tmp/PerifericoLog.txt");
		long tamanho = log.length();
		impressora.getNomesImpressoras();
		String novo = acrescido(log, tamanho);
		// Exactly one new line is expected: a dd/MM/yyyy HH:mm:ss stamp, " - ", text naming the
		// method, then a line break.
		assertTrue(novo.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d - .*getNomesImpressoras.*\\R"), novo);
	}

	/** Prints to GENERICA and checks that its device received exactly what is expected. */
	private void imprimirCru(String texto, String nome, String esperado) throws Exception {
		long tamanho = GENERICA.length();
		assertTrue(impressora.imprimir(texto, nome));
		String recebido = "";
		// Polls every 200 ms until the expected text appears or time runs out; the assertEquals
		// after it then rejects any extra bytes.
		for (long limite = System.currentTimeMillis() + PRAZO; !recebido.contains(esperado)
				&& System.currentTimeMillis() < limite; Thread.sleep(200)) {
			recebido = acrescido(GENERICA, tamanho);
		}
		assertEquals(esperado, recebido);
	}

	/** What was appended to the file past the given size. */
	private static String acrescido(File arquivo, long tamanho) throws IOException {
		byte[] tudo = Files.readAllBytes(arquivo.toPath());
		// Only the bytes past the old size are kept: a file that grew from 10 to 25 bytes yields
		// 15.
		return new String(Arrays.copyOfRange(tudo, (int) tamanho, tudo.length), "UTF-8");
	}

	private static List<File> pdfs() {
		File[] arquivos = SAIDAS.listFiles((pasta, nome) -> nome.endsWith(".pdf"));
		// listFiles gives null when the folder does not exist, which is treated as no PDFs.
		return arquivos == null ? new ArrayList<File>() : Arrays.asList(arquivos);
	}

	/** Calls imprimir, closes the dialog it shows, checks that it returned false and returns the message. */
	private String comDialogo(String texto, String nome) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// imprimir runs on a worker thread, so this thread stays free to find and dispose of the
		// dialog it shows.
		Future<Boolean> resultado = executor.submit(() -> impressora.imprimir(texto, nome));
		long limite = System.currentTimeMillis() + PRAZO;
		while (System.currentTimeMillis() < limite) {
			for (Window janela : Window.getWindows()) {
				if (janela instanceof JDialog && janela.isVisible()) {
					// The message is taken from the dialog's option pane before the window is
					// disposed.
					JOptionPane painel = (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
					janela.dispose();
					assertFalse(resultado.get(PRAZO, TimeUnit.MILLISECONDS));
					executor.shutdown();
					return String.valueOf(painel.getMessage());
				}
			}
			Thread.sleep(100);
		}
		fail("nenhum diálogo para " + nome);
		// Never reached, because fail throws; the return only satisfies the compiler.
		return null;
	}
}
