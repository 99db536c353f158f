/*
 * Runs the login or the device-list fetch off the main thread and stores the result when done.
 * With three parameters (user name, password, challenge) it performs the full login through
 * FritzBoxUtil.getDevices. With one parameter, a session id, it fetches the list directly and
 * blanks the stored credentials. onPostExecute then either saves a discovery result or reports one
 * of two failures through the callback interface.
 */
package com.jalnovia.brownie.ui.discoveryDevice;

import android.os.AsyncTask;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.DeviceDiscoveryResult;
import com.jalnovia.brownie.data.model.FritzBoxGateway;
import com.jalnovia.brownie.data.model.Gateway;
import com.jalnovia.brownie.data.model.GatewayData;

import java.util.HashMap;

public class GetFritzDevices extends AsyncTask<String, Void, FritzBoxGateway> {

    protected IGetFritzBoxDeviceInterface mIGetFritzBoxDeviceInterface = null;
    /**
     * Set when the background call throws, so that onPostExecute can tell a failed fetch from a
     * rejected login, since both arrive as a null gateway.
     */
    private boolean mFetchFailed = false;
    public GetFritzDevices(IGetFritzBoxDeviceInterface iGetFritzBoxDeviceInterface){
        mIGetFritzBoxDeviceInterface = iGetFritzBoxDeviceInterface;
    }

    @Override
    protected FritzBoxGateway doInBackground(String... params) {
        String userName = null;
        String password = null;
        String challenge = null;
        String sessionId = null;
        // Any other parameter count leaves gateway null without setting mFetchFailed, which
        // onPostExecute then reports as a login failure.
        if (params.length == 3) {
            userName = params[0];
            password = params[1];
            challenge = params[2];
        } else if (params.length == 1) {
            sessionId = params[0];
        }


        FritzBoxUtil fritzBoxUtil = new FritzBoxUtil();
        FritzBoxGateway gateway = null;
        try {
            if (params.length == 3) {
                gateway = fritzBoxUtil.getDevices(challenge, userName, password);
            } else if (params.length == 1) {
                gateway = fritzBoxUtil.getDeviceList(sessionId);
                gateway.setUserName("");
                gateway.setPassword("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mFetchFailed = true;
            return null;
        }

        return gateway;
    }

    @Override
    protected void onPostExecute(FritzBoxGateway fritzBoxGateway) {
        super.onPostExecute(fritzBoxGateway);
        // A gateway with devices is saved. A gateway with no devices, or an exception, gives
        // fritzBoxGetDeviceFailure. A null gateway without an exception, such as a rejected login,
        // gives fritzBoxLoginFailure. The success path calls no callback.
        if ( null != fritzBoxGateway) {
            if (null != fritzBoxGateway.getDevices() && fritzBoxGateway.getDevices().size() > 0) {
                HashMap<String, Gateway> gateways = new HashMap<>(1);
                HashMap<String, GatewayData> data = new HashMap<>(1);

                Gateway gateway = new Gateway();
                // Both maps are keyed by the gateway's UDN; the Gateway entry is added only when
                // copy succeeds, but the GatewayData entry is always added.
                if (gateway.copy(fritzBoxGateway, null)) {
                    gateways.put(fritzBoxGateway.getUdn(), gateway);
                }

                GatewayData gatewayData = new GatewayData();
                gatewayData.copy(fritzBoxGateway);
                data.put(fritzBoxGateway.getUdn(), gatewayData);

                DeviceDiscoveryResult deviceDiscoveryResult = new DeviceDiscoveryResult();

                deviceDiscoveryResult.setData(data);
                deviceDiscoveryResult.setGateways(gateways);

                ConfigManager configManager = ApplicationManager.getInstance().getConfigManager();

                configManager.getAppDataModerator().setDeviceDiscoveryResult(deviceDiscoveryResult);

                configManager.saveDiscoveredDevices();
            } else {
                mIGetFritzBoxDeviceInterface.fritzBoxGetDeviceFailure();
            }
        } else if (mFetchFailed) {
            mIGetFritzBoxDeviceInterface.fritzBoxGetDeviceFailure();
        } else {
            //login failed
            mIGetFritzBoxDeviceInterface.fritzBoxLoginFailure();
        }
    }

    public interface IGetFritzBoxDeviceInterface {
        void fritzBoxLoginFailure();
        void fritzBoxGetDeviceFailure();
    }
}
