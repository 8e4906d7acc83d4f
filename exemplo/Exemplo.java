import pwx.perifericos.impressora.Pwxs6cjm_ImpressoraGenerica;

/**
 * Example caller: lists the installed printers, then prints the text (plain or Base64) on the given printer.
 * Usage: java -cp target/classes exemplo/Exemplo.java IMPRESSORA TEXTO
 */
public class Exemplo {

	public static void main(String[] args) {
		Pwxs6cjm_ImpressoraGenerica impressora = new Pwxs6cjm_ImpressoraGenerica();
		for (String nome : impressora.getNomesImpressoras()) {
			System.out.println(nome);
		}
		System.out.println(impressora.imprimir(args[1], args[0]));
		// A dialog leaves Swing's thread running, so the JVM is ended here.
		System.exit(0);
	}

}
