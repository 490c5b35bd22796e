/*
 * Contract for a transport known by getId, with a config and a session. Incoming bytes go through
 * receive together with a Factory, and outgoing bytes go through send together with a Call. A
 * Factory builds calls for a node and a call id, Call.start opens a Session, and a Session hands
 * out a Channel per node. ExtendedCall adds a start overload that also takes an int command.
 */
package serialization;

import mm.a1_2;

public interface Transport {

  String getId();

  fn.a_2 getConfig();

  ln.b_2 getSession();

  void receive(Factory factory, byte[] data);

  void send(Call call, byte[] data);

  interface Channel {
    void remove(Object node);
    void write(rn.f_2 frame);
    void bind(ln.b_2 type, ln.f_2 node);
    void close();
    Session open(ln.b_2 type);
  }

  interface Session {
    Channel channel(ln.f_2 node);

    Session begin(ln.f_2 node, ln.b_2 type);

    void write(ln.f_2 node, rn.f_2 frame);

    void put(ln.f_2 key, Object value);

    void update(ln.f_2 target, ln.b_2 type, ln.f_2 id);

    void close();
  }

  interface Factory {
    ExtendedCall create(ln.f_2 nodeId, String callId);
    Call create(ln.f_2 nodeId, String callId, Object session);
  }

  interface Call {
    void cancel();
    Session start(ln.b_2 type, a1_2 callback);
  }

  interface ExtendedCall extends Call {
    Session start(int command, ln.b_2 type, a1_2 callback);

  }
}
