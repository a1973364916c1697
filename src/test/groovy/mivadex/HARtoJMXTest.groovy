/*
 * Tests the HAR-to-JMeter converter and its Swing GUI against one small HAR capture written to a
 * temporary folder. Each generation test first asks for the domain list of a HAR path, then calls
 * generateJMX, reloads the resulting .jmx with SaveService and compares a flattened name dump of
 * the tree with an expected string. JMeter properties are loaded once before any test, because
 * SaveService and the GUI both read them. The GUI test also uses a saved-domains file under JMeter
 * home and deletes it afterwards.
 */
package mivadex

import groovy.json.JsonOutput

import java.awt.event.ActionEvent

import org.apache.jmeter.protocol.http.control.HeaderManager
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy
import org.apache.jmeter.save.SaveService
import org.apache.jmeter.util.JMeterUtils
import org.apache.jorphan.collections.HashTree
import org.apache.jorphan.collections.SearchByClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import mivadex.gui.HARtoJMXGui

class HARtoJMXTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder()

   /**
    * The expected dump is left open three levels deep (Test Plan, capture, TXN_12), so each test
    * appends its own closing brackets or extra samplers.
    */
   static final String HOME_TREE = 'Test Plan[HTTP Header Manager,HTTP Cookie Manager,HTTP Cache Manager,HTTP Request Defaults,' +
         'capture[Home[KPI_GET_/home[HTTP Header Manager]],TXN_12[KPI_POST_/api/login[HTTP Header Manager],KPI_GET_/api/me[HTTP Header Manager]'

   /**
    * This needs the jmeter.home system property to point at a JMeter install that contains
    * bin/jmeter.properties.
    */
   @BeforeClass
   static void jmeterHome() {
      String home = System.getProperty('jmeter.home')
      JMeterUtils.setJMeterHome(home)
      JMeterUtils.loadJMeterProperties(home + '/bin/jmeter.properties')
      JMeterUtils.setLocale(Locale.ENGLISH)
   }

   /**
    * The header map becomes a HAR name/value list in the map's iteration order, and postData is
    * added only when a body is given.
    */
   static Map entry(String conn, String time, String type, String method, String url, int status, Map headers, String body = null) {
      Map request = [method: method, url: url, headers: headers.collect { k, v -> [name: k, value: v] }]
      if (body != null) {
         request.postData = [mimeType: 'application/json', text: body]
      }
      [connection: conn, startedDateTime: time, _resourceType: type, request: request, response: [status: status]]
   }

   // login and me share one start stamp on connection 12
   File har(String name) {
      File file = new File(tmp.root, name)
      file.text = JsonOutput.toJson([log: [entries: [
            entry('7', '2024-05-01T10:00:00.000Z', 'document', 'GET', 'https://app.example.test:8443/home', 200,
                  ['user-agent': 'UA-1', txnname: 'Home', accept: 'text/html', cookie: 's=1']),
            entry('30', '2024-05-01T10:00:00.500Z', 'image', 'GET', 'https://cdn.example.test/logo.png', 200, ['user-agent': 'UA-1']),
            entry('12', '2024-05-01T10:00:01.000Z', 'xhr', 'POST', 'https://app.example.test:8443/api/login', 200,
                  ['user-agent': 'UA-1', 'content-type': 'application/json'], '{"user":"a"}'),
            entry('12', '2024-05-01T10:00:01.000Z', 'xhr', 'GET', 'https://app.example.test:8443/api/me', 200, ['user-agent': 'UA-1']),
            entry('12', '2024-05-01T10:00:02.000Z', 'document', 'GET', 'https://app.example.test:8443/old', 302, [:]),
            entry('12', '2024-05-01T10:00:03.000Z', 'script', 'GET', 'https://app.example.test:8443/app.js', 200, [:])]]])
      return file
   }

   /**
    * Each node's children are dumped recursively inside brackets and siblings are joined by bare
    * commas. For example, a plan with one child A that holds B gives 'Test Plan[A[B]]'.
    */
   static String dump(HashTree tree) {
      tree.list().collect { it.name + (tree.getTree(it).isEmpty() ? '' : '[' + dump(tree.getTree(it)) + ']') }.join(',')
   }

   /**
    * The listed resource types mark entries that are left out of the plan. For example, app.js is
    * a script on the included domain and never appears in any expected tree.
    */
   static HARtoJMX converter(List domains) {
      HARtoJMX h2j = new HARtoJMX()
      h2j.txnNameHeader = 'txnname'
      h2j.lstIncludedDomains.addAll(domains)
      h2j.lstResourceTypes.addAll(['script', 'stylesheet', 'image', 'media', 'font'])
      return h2j
   }

   @Test
   void domainsInFirstSeenOrderAndNullForMalformedFile() {
      File file = har('capture.har')
      // Domains keep their port, are deduplicated and come back in first-seen order. Truncated
      // JSON yields null rather than an exception.
      assert new HARtoJMX().getHttpDomainsList(file.path, File.separatorChar) == ['app.example.test:8443', 'cdn.example.test']

      File broken = tmp.newFile('broken.har')
      broken.text = '{"log": {"entries": [{"request": '
      assert new HARtoJMX().getHttpDomainsList(broken.path, File.separatorChar) == null
   }

   @Test
   void generateWritesChosenRequestsOnceEach() {
      // The name capture.v1.har is expected to produce capture.jmx and a node named 'capture', so
      // the name is cut at its first dot.
      File file = har('capture.v1.har')
      HARtoJMX h2j = converter(['app.example.test:8443'])
      // generateJMX takes no path, so it relies on the state left by this domain-listing call.
      h2j.getHttpDomainsList(file.path, File.separatorChar)
      h2j.generateJMX()

      HashTree tree = SaveService.loadTree(new File(tmp.root, 'capture.jmx'))
      // Home is named from its txnname header, login and me are grouped under their connection id
      // 12, and the 302 and script entries are dropped.
      assert dump(tree) == HOME_TREE + ']]]'
      SearchByClass<HeaderManager> search = new SearchByClass<>(HeaderManager)
      tree.traverse(search)
      List names = search.searchResults.collect { hm -> (0..<hm.size()).collect { hm.get(it).name } }
      // Traversal order is the plan-level manager with the shared user-agent, then home, login and
      // me. The cookie header never appears.
      assert names == [['user-agent'], ['accept'], ['content-type'], []]
      SearchByClass<HTTPSamplerProxy> samplers = new SearchByClass<>(HTTPSamplerProxy)
      tree.traverse(samplers)
      assert samplers.searchResults*.url*.toString() == ['/home', '/api/login', '/api/me'].collect { 'https://app.example.test:8443' + it }
      assert samplers.searchResults[1].arguments.getArgument(0).getEncodedValue('UTF-8') == '{"user":"a"}'
   }

   @Test
   void generateKeeps3xxAndConnectionNamesWhenAsked() {
      File file = har('capture.har')
      HARtoJMX h2j = converter(['app.example.test:8443'])
      // Keeping 3xx adds /old to TXN_12 even though it starts later. A blank header name makes
      // Home fall back to its connection id, TXN_7.
      h2j.isExcludeHttp3XX = false
      h2j.txnNameHeader = ''
      h2j.getHttpDomainsList(file.path, File.separatorChar)
      h2j.generateJMX()

      assert dump(SaveService.loadTree(new File(tmp.root, 'capture.jmx'))) == HOME_TREE.replace('Home[', 'TXN_7[') + ',KPI_GET_/old[HTTP Header Manager]]]]'
   }

   @Test
   void guiMovesDomainsSavesThemAndGenerates() {
      // This file sits outside the temporary folder, so it is removed both before the test and in
      // finally to keep runs independent.
      File saved = new File(JMeterUtils.getJMeterHome(), 'lib/ext/h2j_saveddomains.txt')
      saved.parentFile.mkdirs()
      saved.delete()
      File file = har('capture.har')
      File jmx = new File(tmp.root, 'capture.jmx')
      try {
         HARtoJMXGui gui = new HARtoJMXGui()
         HARtoJMX element = gui.createTestElement()
         gui.actionPerformed(new ActionEvent(gui, 0, 'btnGenerate'))
         // Generating with no domains chosen writes neither the saved list nor a plan.
         assert !saved.exists() && !jmx.exists()

         saved.text = 'cdn.example.test\n'
         gui.populateSavedDomains()
         // A second populate still leaves a single saved entry, and loading the HAR puts that
         // saved domain into the include list.
         gui.populateSavedDomains()
         gui.populateDomainsList(file.path, File.separatorChar)
         assert gui.dlmIncludeDomains.toArray() == ['cdn.example.test']
         gui.actionPerformed(new ActionEvent(gui, 0, 'btnIncludeDomain'))
         // Include followed by exclude swaps the two domains between the lists.
         gui.actionPerformed(new ActionEvent(gui, 0, 'btnExcludeDomain'))
         assert gui.dlmIncludeDomains.toArray() == ['app.example.test:8443']
         assert gui.dlmAllDomains.toArray() == ['cdn.example.test']

         gui.chkTxnName.selected = false
         gui.actionPerformed(new ActionEvent(gui, 0, 'chkTxnName'))
         assert !gui.txtTxnName.enabled
         gui.chkOther.selected = false
         // With "other" unchecked, 'other' joins the listed resource types, and the include list
         // is saved one domain per line.
         gui.actionPerformed(new ActionEvent(gui, 0, 'btnGenerate'))
         assert saved.text == 'app.example.test:8443\n'
         assert element.lstIncludedDomains == ['app.example.test:8443']
         assert element.lstResourceTypes == ['script', 'stylesheet', 'image', 'media', 'font', 'other']
         assert dump(SaveService.loadTree(jmx)) == HOME_TREE + ']]]'
      } finally {
         saved.delete()
      }
   }
}
