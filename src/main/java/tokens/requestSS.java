/*
 * Serializable request body for the get_card call; Client fills in the card ID and PIN and leaves
 * MATRIX at its default.
 */
package tokens;

import java.io.Serializable;

public class requestSS implements Serializable{
     static final     long serialVersionUID = 2010050406L;
    protected String MATRIX = "10x10";
    protected String CardID = "";
    protected String Pin = "";

    public void setMatrix(String matrix){
        this.MATRIX=matrix;
    }

    public void setCardID(String cardID){
        this.CardID=cardID;
    }

    public void setPIN(String pIN){
        this.Pin=pIN;
    }

    public String getMatrix(){
        return MATRIX;
    }

    public String getCardID(){
        return CardID;
    }

    public String getPIN(){
        return Pin;
    } 

}
