package inc.mtk.wifip2p;

import inc.mtk.wifip2p.QueryInfo;

interface IWsdsrv {
	void turnOn();
	void turnOff();
	QueryInfo getQueryResult(int usrId);
	int getStatus(int usrId);
	String errDesc();
	int publish(in QueryInfo qi, int usrId);
	void query(in QueryInfo qi, int usrId);
	int usrJoin();
	int usrLeave(int usrId);
	int removeservice(int published, int usr);
	QueryInfo[] syncServices();
}
