// Replacement for the app's cloud HTTP API, used by the tests and the start runner: the snDevice
// path (a device the cloud knows, looked up by its serial number for the serial-number login).
package server;

import server.ReplacementServer.Failure;
import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

public class SnApi implements ReplacementServer.Area {

    private ReplacementServer server;

    @Override
    public void register(ReplacementServer s) {
        server = s;
        s.route("/snDevice/getDeviceInfoByDid", this::getDeviceInfoByDid);
    }

    /** The device's factory data and whether it is online; the account on it is the user's to give. */
    private Reply getDeviceInfoByDid(Request r) throws Failure {
        DeviceApi cloud = server.area(DeviceApi.class);
        synchronized (cloud) {
            DeviceApi.Device d = cloud.device(r.param("device_id"));
            // a device not named by an owner yet goes by its serial number
            return Reply.ok("ok", ReplacementServer.json("device_id", d.id, "device_name", d.id, "device_model", d.model,
                    "device_detail_type", d.detailType, "if_online", d.online ? "1" : "0"));
        }
    }
}
