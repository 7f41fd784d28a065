package kd.imc.bdm.common.dto.allelespecial;

/** Replacement of the base-data module (kd.imc.bdm): traveller row of a passenger-transport bill. */
public class BillTravlerInfoVo {
    private String traveler;
    private String cardType;
    private String cardNo;
    private String travelDate;
    private String startPlace;
    private String endPlace;
    private String transportType;
    private String seatClass;
    private String seatClassStr;

    public String getTraveler() { return traveler; }
    public void setTraveler(String traveler) { this.traveler = traveler; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public String getTravelDate() { return travelDate; }
    public void setTravelDate(String travelDate) { this.travelDate = travelDate; }
    public String getStartPlace() { return startPlace; }
    public void setStartPlace(String startPlace) { this.startPlace = startPlace; }
    public String getEndPlace() { return endPlace; }
    public void setEndPlace(String endPlace) { this.endPlace = endPlace; }
    public String getTransportType() { return transportType; }
    public void setTransportType(String transportType) { this.transportType = transportType; }
    public String getSeatClass() { return seatClass; }
    public void setSeatClass(String seatClass) { this.seatClass = seatClass; }
    public String getSeatClassStr() { return seatClassStr; }
    public void setSeatClassStr(String seatClassStr) { this.seatClassStr = seatClassStr; }
}
