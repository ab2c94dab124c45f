/*
 * Reads the name and state of every server known to the domain runtime MBean server over one
 * remote JMX connection, in a single synchronous call with no timeout. getWLServerALLTestUsingJMX
 * connects with the given credentials, reads the ServerRuntimes array from the
 * DomainRuntimeService MBean, and emits one measure per server. It always returns a two-element
 * list of measures and debug lines; on failure the measures are empty or partial.
 */
package com.eg;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class WLServerALLTestUsingJMXJSPHelper {

	private String entity = this.getClass().getName();

	protected void closeConnector(JMXConnector ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
			}
			ctx = null;
		}

	}

	public static void main(String[] args) {

		WLServerALLTestUsingJMXJSPHelper obj = new WLServerALLTestUsingJMXJSPHelper();

		System.out.println(obj.getWLServerALLTestUsingJMX("192.168.8.243", 7001,
				"weblogic", "<password>", "t3", true));
	}

	public ArrayList getWLServerALLTestUsingJMX(String host, int port, String s_user,
			String s_password, String s_protocol, boolean debug) {
		ArrayList outputArrayList = new ArrayList();

		ArrayList debugArrayList = new ArrayList();

		javax.management.ObjectName service;

		ArrayList al_measures = new ArrayList();

		JMXConnector connector = null;

		try {

			// Fixed ObjectName of the domain runtime service, whose ServerRuntimes attribute lists
			// the running servers.
			service = new javax.management.ObjectName(
					"com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");

			if (debug) {
				debugArrayList.add("<BR> Connected after authentication");
			}
		} catch (MalformedObjectNameException ex) {
			if (debug) {
				debugArrayList.add("<BR>eGurkha Exception: " + ex.toString());
			}

			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			return outputArrayList;
		} catch (Exception ex) {
			if (debug) {
				debugArrayList
						.add("<BR>eGurkha Exception: . User name and password provided in test configuration may not be correct."
								+ ex.toString());
			}

			closeConnector(connector);
			outputArrayList.add(new ArrayList());
			outputArrayList.add(debugArrayList);
			return outputArrayList;
		}

		try {
			// The connector is still null here, so this close does nothing.
			closeConnector(connector);

			String jndiroot = "/jndi/";
			String mserver = "weblogic.management.mbeanservers.domainruntime";
			final JMXServiceURL serviceURL = new JMXServiceURL(s_protocol, host, port, jndiroot
					+ mserver);
			Hashtable h = new Hashtable();
			h.put(Context.SECURITY_PRINCIPAL, s_user);
			h.put(Context.SECURITY_CREDENTIALS, s_password);
			h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
			// The connection fails if the credentials are rejected or the host cannot be reached.
			// The outer catch then returns empty measures.
			connector = JMXConnectorFactory.connect(serviceURL, h);

			final MBeanServerConnection connection = connector.getMBeanServerConnection();
			if (debug) {
				debugArrayList.add("<BR> This is after establishing the connection " + connection);
			}

			javax.management.ObjectName[] serverRT = (javax.management.ObjectName[]) connection
					.getAttribute(service, "ServerRuntimes");

			try {
				if (debug) {
					debugArrayList.add("<BR> ServerRT is  " + serverRT);
				}

				String name;
				String state;

				int length = serverRT.length;
				for (int i = 0; i < length; i++) {

					if (debug) {
						debugArrayList.add("<BR> Doamin name :  " + connection.getDefaultDomain());
					}

					name = (String) connection.getAttribute(serverRT[i], "Name");

					state = (String) connection.getAttribute(serverRT[i], "State");

					// For example, a server named ms1 in state RUNNING gives
					// "WLServerALLTest:ms1#RUNNING".
					String s_measures = "WLServerALLTest:" + name + "#" + state;

					al_measures.add(s_measures);
					if (debug) {
						debugArrayList.add("Server name: " + name + ".   Server state: " + state);
					}
				}
				closeConnector(connector);

			} catch (Exception ex) {
				if (debug) {
					debugArrayList
							.add(
									" <BR>************* Could't able to get the measures from ServerRunTime ****************** \n\n\n"
											+ ex.toString());

					ex.printStackTrace();
				}

				closeConnector(connector);

			}

		} catch (Exception e) {

			if (debug) {
				debugArrayList.add("Egurkha exception  :" + e.toString());
			}

			closeConnector(connector);

		}

		// Measures first and debug lines second, the same layout as the early-return paths.
		outputArrayList.add(al_measures);
		outputArrayList.add(debugArrayList);

		return outputArrayList;

	}

}
