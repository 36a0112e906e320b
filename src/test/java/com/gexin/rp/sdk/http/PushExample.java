/*
 * Runs one push end to end: the Target names the same alias that bindAlias links to a client id,
 * and the taskId read from the push reply feeds the final result query.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.impl.Template;

/*
 * 示例：登录，绑定别名，向这个别名推一条消息，打印应答和推送结果。
 * args: appKey masterSecret; the service is found by -Dsdk.domainUrls
 */
public class PushExample {

    public static void main(String[] args) throws Exception {
        String appId = "exampleApp";
        // At least two arguments are needed, or this line throws ArrayIndexOutOfBoundsException.
        IGtPush push = new IGtPush(args[0], args[1]);
        System.out.println("connect: " + push.connect());
        System.out.println("bindAlias: " + push.bindAlias(appId, "alice", "cid-alice").getResponse());

        Template template = new Template();
        template.setAppId(appId);
        // The template's appKey is the same argument given to IGtPush, so the two keys always
        // match.
        template.setAppKey(args[0]);
        template.setContent("hello");
        SingleMessage message = new SingleMessage();
        message.setData(template);
        Target target = new Target();
        target.setAppId(appId);
        target.setAlias("alice");
        IPushResult result = push.pushMessageToSingle(message, target);
        System.out.println("pushMessageToSingle: " + result.getResponse());
        // If the push reply holds no taskId, the cast yields null and getPushResult receives null.
        System.out.println("getPushResult: " + push.getPushResult((String) result.getResponse().get("taskId")).getResponse());
        push.close();
    }
}
