package com.dalvalio.example;

import com.dalvalio.constant.EventSeverity;
import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.service.CallHome;
import com.dalvalio.util.ShowDataUtil;
import com.dalvalio.util.SyncPublishEventUtil;

/**
 * The example: shows the settings and profiles, publishes one event and shows the statistics.
 * Arguments: profile type subtype severity message [settings file]
 */
public class CallHomeExample {
	public static void main(String[] args) throws Exception {
		if( args.length > 5 ) {
			ShowDataUtil.callHome = new CallHome(args[5]);
		}
		ShowDataUtil.showCallHome();
		ShowDataUtil.showProfies();

		PublishEventInfo event = new PublishEventInfo(args[1], args[2], EventSeverity.valueOf(args[3].toUpperCase()), args[4]);
		System.out.println(SyncPublishEventUtil.getResultDesc(SyncPublishEventUtil.syncPublishEvent(ShowDataUtil.callHome, args[0], event, 10)));

		ShowDataUtil.showCallHomeStatics();
		ShowDataUtil.showProfileStatics(args[0]);
		ShowDataUtil.showSLStatics();
	}
}
