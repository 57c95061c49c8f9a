/*
 * Sends RPC requests by packing caller values into a WebPacket and queuing a WebCommand on a
 * WebSender. Every command carries the callback given at construction. start creates the sender
 * and must run before send or stop, since both use it. The two send methods differ only in base
 * address and token.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.lib.web.WebCommand;
import com.calvidor.mhub.nethospital2.lib.web.WebPacket;
import com.calvidor.mhub.nethospital2.lib.web.WebSender;

public class WebMananger {
    private boolean fEncrypt;
	private WebSender websender;
	private IPlatFormCallBack callback;
	private static String TAG = LogConsts.TAG_PREFIX + "WebMananger";
	public WebMananger(boolean encrypt,IPlatFormCallBack callback) {
        this.fEncrypt = encrypt;
        this.callback = callback;
	}
    public void start() {
        // Each call builds a new sender, using the encryption flag from the constructor.
        websender = new WebSender(60000, 
                                      60000, 
                                      fEncrypt);
    }
    public void stop() {
        websender.exit();
    }    
    public void send(int sendIndex, int bizCode,int funcCode,int subCmd,byte[] data) {
        WebPacket webPacket = new WebPacket();
        webPacket.sendIndex = sendIndex;
        // The int codes are narrowed to short, so values outside its range wrap; 40000 becomes
        // -25536.
        webPacket.funcCode = (short)funcCode;
        webPacket.subCmd = subCmd ;
        webPacket.bizCode =(short) bizCode ; 
        // This overload always sends token 0 to the fixed address from NethospitalConsts.
        webPacket.token = 0;
        webPacket.data = data;
    	String strUrl = NethospitalConsts.WEB_ADDRESS+"/Services/rpcservice.ashx";
    	Logcat.i(TAG,strUrl);
    	WebCommand command = new WebCommand(callback, webPacket, strUrl);
        websender.addCommand(command);
    }
	/**
	 * Takes the base address and token from the caller; strWebAddress must be non-null, since
	 * endsWith is called on it.
	 */
	public void send(String strWebAddress,long token, int sendIndex,int bizCode ,int funcCode,int subCmd,byte[] data) {
		WebPacket webPacket = new WebPacket();
		webPacket.sendIndex = sendIndex;
		webPacket.funcCode = (short)funcCode;
		webPacket.subCmd = subCmd ;
		webPacket.bizCode =(short) bizCode ; 
		webPacket.token = token;
		webPacket.data = data;
		String strUrl = null;
		// A trailing slash decides the join, so bases "a" and "a/" both give
		// "a/Services/rpcservice.ashx" with no doubled slash.
		int iIndex = strWebAddress.endsWith("/") ? 0 : -1;
		//若iIndex结果为-1，说明strWebAddress的地址后面没有“/"
		if(iIndex == -1){
			//地址后面添加"/Services/rpcservice.ashx"
			strUrl = strWebAddress+"/Services/rpcservice.ashx";	
		}else{
			//地址后面已经存在"/"，添加"Services/rpcservice.ashx"
			strUrl = strWebAddress+"Services/rpcservice.ashx";	
		}
		Logcat.i(TAG,strUrl);
		WebCommand command = new WebCommand(callback, webPacket, strUrl);
		websender.addCommand(command);
	}
}
