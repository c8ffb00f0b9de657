import org.calvitor.rclient.Client;
import org.calvitor.rclient.decoder;
import tokens.Pin;

/** Fetches a card's token: java -cp target/classes example/GetPin.java BASE_URL CARD PIN */
public class GetPin {
    public static void main(String[] args) {
        Pin card = new Client().getPin(args[0], args[1], args[2]);
        System.out.println("status " + card.getStatus() + ", matrix " + card.getMatrix());
        if (card.getStatus() == 0) {
            System.out.println("PIN " + decoder.decodePin(card.getMask1A()[0], card.getMatrix()));
        }
    }
}
