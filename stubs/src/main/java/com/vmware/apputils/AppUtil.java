// Stand-in (stubs/) for the SRM sample utilities' application helper: reads --url, --username and
// --password from the arguments and opens an SRM connection with them.
package com.vmware.apputils;

import com.vmware.apputils.srm.ServiceConnection;
import com.vmware.vim25.InvalidLoginFaultMsg;
import java.util.HashMap;
import java.util.Map;

public class AppUtil {
    private final Map<String, String> options = new HashMap<String, String>();
    private ServiceConnection connection;

    public static AppUtil initialize(String name, String[] optionSpecs, String[] args) {
        AppUtil app = new AppUtil();
        for (int i = 0; i + 1 < args.length; i += 2)
            if (args[i].startsWith("--")) app.options.put(args[i].substring(2), args[i + 1]);
        return app;
    }

    public void connect() throws InvalidLoginFaultMsg {
        connection = new ServiceConnection(options.get("url"));
        connection.login(options.get("username"), options.get("password"));
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    public void disconnect() {
        if (connection != null) connection.logout();
        connection = null;
    }
}
