/*
 * Walks the service once through its public calls and prints each answer. It imports a lease made
 * from the current time, reads its status and issues a sale of 12500 cents. It then reverses the
 * sale with a storno, records a delivery for it and prints the sale's stored row.
 */
package unnamed;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs every job as the app does, with the device's and the lease server's stand-ins:
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example extends DeviceSetup {
    @Test
    public void run() throws Exception {
        FiscalReceiptService service = new FiscalReceiptService(context, store);
        System.out.println("importLease: " + service.importLease(server.respond(lease(Instant.now()), transportKey)));
        System.out.println("leaseStatus: " + service.leaseStatus(DEVICE, USER));
        JSONObject sale = new JSONObject(service.issueReceipt(DEVICE, receipt("sale", 12500)));
        String saleId = sale.getJSONObject("receipt").getString("id");
        System.out.println("sale: " + sale.toString(2));
        // The storno names the sale by the id the service gave it and carries the negated total.
        JSONObject storno = new JSONObject(receipt("storno", -12500)).put("originalId", saleId);
        System.out.println("storno: " + new JSONObject(service.issueReceipt(DEVICE, storno.toString())).toString(2));
        service.attachDelivery(DEVICE, saleId, "{\"status\":\"delivered\",\"jir\":\"6b2f4c1e-0000-4000-8000-000000000001\"}");
        JSONObject state = service.loadState(DEVICE);
        System.out.println("sale's row: " + state.getJSONArray("receipts").getJSONObject(0).toString(2));
    }
}
