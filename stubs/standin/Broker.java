// Stands in for the MQTT brokers the app talks to (the cloud's and the controller's own): io.moquette, for Cloud and Controller.
package standin;

import com.google.gson.JsonObject;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.InterceptHandler;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

class Broker {
    private final Server server = new Server();

    Broker(String host, int port, IAuthenticator authenticator, InterceptHandler handler) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        IAuthorizatorPolicy everyone = new IAuthorizatorPolicy() {
            public boolean canWrite(Topic topic, String user, String client) { return true; }
            public boolean canRead(Topic topic, String user, String client) { return true; }
        };
        server.startServer(new MemoryConfig(p), List.of(handler), null, authenticator, everyone);
    }

    void publish(String topic, JsonObject message) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
                .messageId(1).payload(Unpooled.copiedBuffer(message.toString(), StandardCharsets.UTF_8)).build(), "standin");
    }

    void disconnect(String clientId) {
        server.disconnectClient(clientId);
    }

    void stop() {
        server.stopServer();
    }
}
