package inc.mtk.wifip2p;

parcelable QueryInfo;
