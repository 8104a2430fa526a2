/*
 * Constant table of eight purchasable service entries, shared by every class that implements this
 * interface. Each row holds, in order, a digit string, a short keyword string, a decimal price
 * string, a one-line Finnish title and a longer Finnish description. The sixth and seventh rows
 * carry an extra, empty sixth string, so rows differ in length.
 */
package unnamed;

public interface ServiceCatalog extends Styles
{
	/**
	 * Each price is held as a string such as "3.0" and is written again inside the Finnish
	 * description with a comma, as "3,00 euroa". Both places must be changed together when a price
	 * changes.
	 */
	public static final String[][] SERVICES = new String[][]
	{
		new String[]{"16369", "VIP T tilaus", "10.0", "VIP tilaus. Osta VIP-aikaa vuodeksi",
		"T\u00e4ll\u00e4 palvelulla voit ostaa VIP-aikaa IRC-Galleriaan yhdeksi vuodeksi. Palvelun hinta on 10 euroa."},
		new String[]{"16369", "MINIVIP T tilaus", "3.0", "MINIVIP tilaus. Osta VIP-aikaa kahdeksi (2) kuukaudeksi",
		"T\u00e4ll\u00e4 palvelulla voit ostaa VIP-aikaa IRC-Galleriaan kahdeksi kuukaudeksi. Palvelun hinta on 3,00 euroa."},
		new String[]{"173371", "IRC T kuva", "1.0", "IRC kuva. Lis\u00e4\u00e4 oma kuvasi 5 minuutiksi IRC-Gallerian etusivulle",
		"T\u00e4ll\u00e4 palvelulla voit ostaa kuvallesi n\u00e4kyvyytt\u00e4 IRC-Gallerian etusivulla 5 minuutiksi. "+
		" Palvelun hinta on 1,00 euroa."},
		new String[]{"16369", "MINIVIP T kuva", "3.0", "MINIVIP kuva. Lis\u00e4\u00e4 oma kuvasi 20 minuutiksi IRC-Gallerian etusivulle",
		"T\u00e4ll\u00e4 palvelulla voit ostaa kuvallesi n\u00e4kyvyytt\u00e4 IRC-Gallerian etusivulla 20 minuutiksi. "+
		" Palvelun hinta on 3,00 euroa."},
		new String[]{"173371", "IRC T rek", "1.0", "IRC rek. Rekister\u00f6i ilmaiss\u00e4hk\u00f6postiosoitteesi IRC-Galleriaan.",
		"T\u00e4ll\u00e4 palvelulla voit rekister\u00f6id\u00e4 ilmaiss\u00e4hk\u00f6postiosoitteesi IRC-Galleriaan. Koulujen ja ty\u00f6paikkojen "+
		"sek\u00e4 Citylehden s\u00e4hk\u00f6postiosoitteita EI tarvitse rekister\u00f6id\u00e4. Palvelun hinta on 1,00 euroa."},
		new String[]{"173371", "IRC p", "1.0", "IRC P. Lis\u00e4\u00e4 privaattikommentti IRC-Galleriaan.",
		"T\u00e4ll\u00e4 palvelulla voit lis\u00e4t\u00e4 privaattikommentteja IRC-Galleriaan "+
		"Palvelun hinta on 1,00 euroa.", ""},
		new String[]{"173371", "IRC k", "1.0", "IRC K. Lis\u00e4\u00e4 julkinen kommentti IRC-Galleriaan.",
		"T\u00e4ll\u00e4 palvelulla voit lis\u00e4t\u00e4 julkisen kommenttisi IRC-Galleriaan. Palvelun hinta on 1,00 euroa.", ""},
		new String[]{"173371", "IRC u", "1.0", "IRC U. Lue kuinka sinua on kommentoitu.",
		"T\u00e4ll\u00e4 palvelulla voit lukea kuinka sinua on kommentoitu. Sinulle "+
		"l\u00e4hetet\u00e4\u00e4n sms-viesti jossa on viimeinen kommentti sinusta. Palvelun hinta on 1,00 euroa."},	
	};
}
