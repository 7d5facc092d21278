/*
 * Gson model of a customer's entertainment credentials and the services linked to them. The key
 * entertainmentCredentialsId fills id, entertainmentServiceInfo fills each service's info, and all
 * other fields map by name.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EntertainmentCredentials {
  @SerializedName("entertainmentCredentialsId")
  public int id;
  public long customerId;
  public String username;
  public String pin;
  public ArrayList<EntertainmentService> entertainmentServices;

  @Override
  public String toString() {
    // The service list prints through ArrayList.toString, which calls
    // EntertainmentService.toString for each element, and that in turn nests the info's text.
    return "EntertainmentCredentials[id=" + id + ", customerId=" + customerId + ", username=" + username + ", pin=" + pin + ", entertainmentServices=" + entertainmentServices + "]";
  }

  /**
   * One linked service: the owning customer, the contract it belongs to, and its level and type.
   */
  public static class EntertainmentService {
    public long customerId;
    public long contractId;
    @SerializedName("entertainmentServiceInfo")
    public EntertainmentServiceInfo info;

    @Override
    public String toString() {
      return "EntertainmentService[customerId=" + customerId + ", contractId=" + contractId + ", info=" + info + ", ]";
    }
  }

  public static class EntertainmentServiceInfo {
    public String serviceLevel;
    public String serviceType;

    @Override
    public String toString() {
      return "EntertainmentServiceInfo[serviceLevel=" + serviceLevel + ", serviceType=" + serviceType + "]";
    }
  }
}
