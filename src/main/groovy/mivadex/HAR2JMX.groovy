/*
 * Converts a HAR capture (recorded browser traffic as JSON) into a JMeter test plan saved as a
 * .jmx file beside it. Callers set harFilePath and harFileName, may call getHttpDomainsList to see
 * which hosts the capture holds, fill listHttpDomains and the exclusion lists, then call
 * generateJMX. generateJMX builds the transaction tree before the plan-level header manager,
 * because building the tree is what fills commonHeaders, which SetHttpHeaderManager reads. Kept
 * entries are grouped into transaction controllers, each request becoming one HTTP sampler with
 * its own header manager beneath the thread group.
 */
package mivadex

import groovy.json.JsonParserType
import groovy.json.JsonSlurper

import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.List

import org.apache.jmeter.config.Arguments
import org.apache.jmeter.config.ConfigTestElement
import org.apache.jmeter.config.gui.ArgumentsPanel
import org.apache.jmeter.control.LoopController
import org.apache.jmeter.control.TransactionController
import org.apache.jmeter.control.gui.LoopControlPanel
import org.apache.jmeter.control.gui.TestPlanGui
import org.apache.jmeter.control.gui.TransactionControllerGui
import org.apache.jmeter.protocol.http.config.gui.HttpDefaultsGui
import org.apache.jmeter.protocol.http.control.CacheManager
import org.apache.jmeter.protocol.http.control.CookieManager
import org.apache.jmeter.protocol.http.control.Header
import org.apache.jmeter.protocol.http.control.HeaderManager
import org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui
import org.apache.jmeter.protocol.http.gui.CacheManagerGui
import org.apache.jmeter.protocol.http.gui.CookiePanel
import org.apache.jmeter.protocol.http.gui.HTTPArgumentsPanel
import org.apache.jmeter.protocol.http.gui.HeaderPanel
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy
import org.apache.jmeter.save.SaveService
import org.apache.jmeter.testelement.TestElement
import org.apache.jmeter.testelement.TestPlan
import org.apache.jmeter.testelement.property.TestElementProperty
import org.apache.jmeter.threads.ThreadGroup
import org.apache.jmeter.threads.gui.ThreadGroupGui
import org.apache.jmeter.util.JMeterUtils
import org.apache.jorphan.collections.HashTree
import org.apache.jorphan.collections.ListedHashTree
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HAR2JMX {
   private final static Logger log = LoggerFactory.getLogger(HAR2JMX.class)

   /**
    * Set only while it is still null, from the first entry that passes every filter, so later
    * generateJMX calls on the same instance keep the first capture's values.
    */
   private List commonHeaders = null
   private File harFile = null
   /**
    * LAX mode lets the parser accept JSON that a strict parser would reject.
    */
   private JsonSlurper jsonSlurper = new JsonSlurper().setType(JsonParserType.LAX)

   public String harFilePath = ""
   public String harFileName = ""
   public List listHttpDomains
   /**
    * Header names are matched exactly and case-sensitively against the HAR header names.
    */
   public List listCommonHttpHeaders = ["user-agent"]
   public List listExcludeHttpResourceType
   /**
    * Exact, case-sensitive name match; the transaction-name header is listed so it is not replayed
    * on each sampler.
    */
   public List listExcludeHttpHeaders = [":method", ":authority", ":scheme", ":path", "content-length",
                                                   "pragma", "cache-control", "adrum", "sec-fetch-site",
                                                   "sec-fetch-mode", "sec-fetch-dest", "cookie", "txnname"]
   /**
    * Compared with the whole path including any query string, so "/error?x=1" is not excluded.
    */
   public List listExcludeHttpRequests = ["/error"]
   /**
    * Compared as strings, because the filter calls toString on the HAR status.
    */
   public List listExcludeHttpStatus = ["301"]
   
   /**
    * Each request header name is lowercased before comparison, so this value only matches if
    * written in lowercase; null turns the lookup off.
    */
   public String txnNameHeader = "txnname"

   /**
    * Parent-sample generation is off, so each sampler inside reports its own result; the comment
    * carries the HAR connection id.
    */
   private TransactionController CreateNewTransaction(String txnName, String comment) {
      TransactionController txnCtl = new TransactionController()
      txnCtl.setGenerateParentSample(false)
      txnCtl.setIncludeTimers(false)
      txnCtl.setName(txnName)
      txnCtl.setComment(comment)
      txnCtl.setProperty(TestElement.TEST_CLASS, TransactionController.getName())
      txnCtl.setProperty(TestElement.GUI_CLASS, TransactionControllerGui.getName())

      return txnCtl
   }

   /**
    * Copies name and value pairs as recorded; headers whose value is null are dropped.
    */
   private HeaderManager SetRequestHeaders(def headersList) {
      HeaderManager headerManager = new HeaderManager()
      for (header in headersList) {
         if (header.value != null) {
            headerManager.add(new Header(header.name, header.value))
         }
      }
      headerManager.setName(JMeterUtils.getResString("header_manager_title"))
      headerManager.setProperty(TestElement.TEST_CLASS, HeaderManager.getName())
      headerManager.setProperty(TestElement.GUI_CLASS, HeaderPanel.getName())

      return headerManager
   }

   private HTTPSamplerProxy SetHttpRequest(def request, String comment) {
      int startIndex = request.url.indexOf("://")
      String reqProtocol = request.url.substring(0, startIndex)
      String reqDomain = request.url.substring(startIndex + 3, request.url.indexOf("/", startIndex + 3))
      String reqPath = request.url.substring(request.url.indexOf("/", startIndex + 3))

      HTTPSamplerProxy httpRequest = new HTTPSamplerProxy()
      httpRequest.setName("KPI_" + request.method + "_" + reqPath)
      httpRequest.setComment(comment)
      httpRequest.setProtocol(reqProtocol)
      // An explicit port, as in "localhost:8080", is set apart from the host.
      if (reqDomain.lastIndexOf(":") > reqDomain.lastIndexOf("]")) {
         httpRequest.setPort(Integer.parseInt(reqDomain.substring(reqDomain.lastIndexOf(":") + 1)))
         reqDomain = reqDomain.substring(0, reqDomain.lastIndexOf(":"))
      }
      httpRequest.setDomain(reqDomain)
      httpRequest.setMethod(request.method)
      httpRequest.setPath(reqPath)
      // Form parameters are URL-decoded as UTF-8 and stored as arguments marked not to be encoded.
      if ((request.postData != null) && (request.postData.params != null)) {
         for (param in request.postData.params) {
            if (param.value != null) {
               httpRequest.addNonEncodedArgument(param.name, URLDecoder.decode(param.value, StandardCharsets.UTF_8.name()), "")
            }
         }
      } else if ((request.postData != null) && (request.postData.params == null)) {
         // Without parsed params the raw body text becomes one unnamed argument, and
         // setPostBodyRaw sends it, not encoded, as the request body.
         httpRequest.addNonEncodedArgument("", request.postData.text, "")
         httpRequest.setPostBodyRaw(true)
      }
      httpRequest.setFollowRedirects(true)
      httpRequest.setUseKeepAlive(true)

      httpRequest.setProperty(TestElement.TEST_CLASS, HTTPSamplerProxy.getName())
      httpRequest.setProperty(TestElement.GUI_CLASS, HttpTestSampleGui.getName())

      return httpRequest
   }

   /**
    * Reparses the HAR file that harFile points to, so generateJMX must set harFile first. Returns
    * a tree of transaction controllers, each holding sampler subtrees in the order they were
    * added.
    */
   private HashTree BuildHttpTransactionsTree() {
      def jsonObj = jsonSlurper.parse(harFile)

      HashTree htTxnCtl = new ListedHashTree()
      TransactionController txnCtl = null
      String lastTxnName = ""

      log.info("DOMAINS ===== " + listHttpDomains)
      // Collects connection ids of entries on the chosen domains, drops null or empty ones,
      // dedupes, and sorts them numerically: ["12","3","12"] becomes ["3","12"]. A non-numeric id
      // makes parseInt throw, which generateJMX catches and logs.
      List connections = jsonObj.log.entries.findAll {it ->
                                                            (it.request.url.substring(it.request.url.indexOf("://") + 3,it.request.url.indexOf("/", it.request.url.indexOf("://") + 3)) in listHttpDomains)
                                                         }.connection.findAll {it}.toUnique().collect {Integer.parseInt(it)}.sort().collect {it.toString()}
      log.info("CONNECTIONS ===== " + connections)

      log.info("===== Parsing HAR file and generating JMX =====")
      // Start timestamps are de-duplicated, so entries sharing one stamp are taken once, and
      // sorted as strings, which puts ISO-8601 stamps in time order when they share one format
      // and offset.
      for (startedDate in jsonObj.log.entries.findAll {it -> 
                                    (it.connection in connections) && !(it._resourceType in listExcludeHttpResourceType)
                                 }.startedDateTime.findAll {it}.toUnique().sort()) {
         // The inner filter repeats the domain check and adds the path, resource-type and status
         // exclusions that the outer list skips.
         for (entry in jsonObj.log.entries.findAll {it ->
                                          (it.connection in connections) &&
                                          (it.startedDateTime == startedDate) &&
                                          (it.request.url.substring(it.request.url.indexOf("://") + 3,it.request.url.indexOf("/", it.request.url.indexOf("://") + 3)) in listHttpDomains) &&
                                          !(it.request.url.substring(it.request.url.indexOf("/", it.request.url.indexOf("://") + 3)) in listExcludeHttpRequests) &&
                                          !(it._resourceType in listExcludeHttpResourceType) &&
                                          !(it.response.status.toString() in listExcludeHttpStatus)
                                       }) {

            // ignore requests without URL
            if (entry.request.url == null) {
               continue
            }

            // Default name is the connection id, e.g. "TXN_12"; a matching request header replaces
            // it.
            def currTxnName = "TXN_" + entry.connection
            
            if (txnNameHeader != null) {
                def reqTxnNameHeader = entry.request.headers.find{ it.name.toString().toLowerCase() == txnNameHeader}
                if (reqTxnNameHeader != null) {
                   currTxnName = reqTxnNameHeader.value.toString()
                }
            }

            // A new controller starts only when the name differs from the previous entry's, so a
            // name that comes back after a different one gets a second controller.
            if (currTxnName != lastTxnName) {
               txnCtl = CreateNewTransaction(currTxnName, entry.connection.toString())
            }
            lastTxnName = currTxnName

            def reqHeaders = entry.request.headers.findAll {it -> !(it.name in listExcludeHttpHeaders)}
            if (commonHeaders == null) {
               // Taken from all headers, before the exclusion filter.
               commonHeaders = entry.request.headers.findAll {it -> it.name in listCommonHttpHeaders}
            }

            log.info(lastTxnName + " <== " + entry.request.url.toString())

            HashTree httpRequestTree = new ListedHashTree()

            HeaderManager headerManager = SetRequestHeaders(reqHeaders)

            HTTPSamplerProxy httpRequest = SetHttpRequest(entry.request, entry.connection + " - " + entry.startedDateTime.toString())

            // Puts the header manager as a child of its sampler so its headers apply only to that
            // request.
            httpRequestTree.add(httpRequest, headerManager)

            // Adding under an existing controller key appends to that controller's children.
            htTxnCtl.add(txnCtl, httpRequestTree)
         }
      }

      return htTxnCtl
   }

   private TestPlan SetTestPlan() {
      // test plan
      TestPlan testPlan = new TestPlan("Test Plan")
      testPlan.setEnabled(true)
      testPlan.setProperty(TestElement.TEST_CLASS, TestPlan.getName())
      testPlan.setProperty(TestElement.GUI_CLASS, TestPlanGui.getName())
      // Attaches an empty user-defined variables table.
      testPlan.setUserDefinedVariables((Arguments) new ArgumentsPanel().createTestElement())

      return testPlan
   }

   private ConfigTestElement SetHttpRequestDefaults() {
      // HTTP request defaults
      ConfigTestElement httpRequestDefaults = new ConfigTestElement()
      httpRequestDefaults.setName("HTTP Request Defaults")
      // Holds empty default arguments; samplers that leave protocol or path unset fall back to
      // https and "/".
      httpRequestDefaults.setProperty(new TestElementProperty("HTTPsampler.Arguments", new HTTPArgumentsPanel().createTestElement()))
      httpRequestDefaults.setProperty("HTTPSampler.protocol", "https")
      httpRequestDefaults.setProperty("HTTPSampler.path", "/")
      httpRequestDefaults.setProperty("HTTPSampler.concurrentPool", "6")
      httpRequestDefaults.setProperty(TestElement.TEST_CLASS, ConfigTestElement.getName())
      httpRequestDefaults.setProperty(TestElement.GUI_CLASS, HttpDefaultsGui.getName())
      
      return httpRequestDefaults
   }

   private HeaderManager SetHttpHeaderManager() {
      // HTTP Header Manager
      HeaderManager headerManager = new HeaderManager()
      // commonHeaders is filled by BuildHttpTransactionsTree, and stays null when no entry passes
      // the filters.
      if (commonHeaders != null && !commonHeaders.isEmpty()) {
         for (commonHeader in commonHeaders) {
            headerManager.add(new Header(commonHeader.name, commonHeader.value))
         }
      }
      headerManager.setName(JMeterUtils.getResString("header_manager_title"))
      headerManager.setProperty(TestElement.TEST_CLASS, HeaderManager.getName())
      headerManager.setProperty(TestElement.GUI_CLASS, HeaderPanel.getName())

      return headerManager
   }

   private CookieManager SetHttpCookieManager() {
      // HTTP Cookie Manager
      CookieManager cookieManager = new CookieManager()
      cookieManager.setName(JMeterUtils.getResString("cookie_manager_title"))
      cookieManager.setEnabled(true)
      // Cookies are cleared each iteration, and the thread group does not control this manager.
      cookieManager.setProperty(CookieManager.CLEAR, true)
      cookieManager.setProperty(CookieManager.CONTROLLED_BY_THREADGROUP, false)
      cookieManager.setProperty(TestElement.TEST_CLASS, CookieManager.getName())
      cookieManager.setProperty(TestElement.GUI_CLASS, CookiePanel.getName())

      return cookieManager
   }

   private CacheManager SetHttpCacheManager() {
      // HTTP Cache Manager
      CacheManager cacheManager = new CacheManager()
      cacheManager.setName(JMeterUtils.getResString("cache_manager_title"))
      cacheManager.setEnabled(true)
      cacheManager.setProperty(CacheManager.CLEAR, true)
      // Cached responses are not reused based on their Expires header.
      cacheManager.setProperty(CacheManager.USE_EXPIRES, false)
      cacheManager.setProperty(CacheManager.CONTROLLED_BY_THREAD, false)
      cacheManager.setProperty(TestElement.TEST_CLASS, CacheManager.getName())
      cacheManager.setProperty(TestElement.GUI_CLASS, CacheManagerGui.getName())

      return cacheManager
   }

   private ThreadGroup SetThreadGroup(def threadName) {
      // loop controller
      LoopController loopController = new LoopController()
      loopController.setEnabled(true)
      // One loop of one thread, starting after a one-second ramp-up.
      loopController.setProperty(LoopController.LOOPS, "1")
      loopController.setProperty(TestElement.TEST_CLASS, LoopController.getName())
      loopController.setProperty(TestElement.GUI_CLASS, LoopControlPanel.getName())
      loopController.initialize()

      // thread group
      ThreadGroup threadGroup = new ThreadGroup()
      threadGroup.setName(threadName)
      threadGroup.setEnabled(true)
      threadGroup.setProperty(ThreadGroup.NUM_THREADS, "1")
      threadGroup.setProperty(ThreadGroup.RAMP_TIME, "1")
      threadGroup.setSamplerController(loopController)
      // A failed sample ends the current loop and starts the next.
      threadGroup.setProperty(ThreadGroup.ON_SAMPLE_ERROR_START_NEXT_LOOP, true)
      threadGroup.setProperty(ThreadGroup.ON_SAMPLE_ERROR, ThreadGroup.ON_SAMPLE_ERROR_START_NEXT_LOOP)
      threadGroup.setProperty(ThreadGroup.SCHEDULER, false)
      threadGroup.setProperty(ThreadGroup.DURATION, "")
      threadGroup.setProperty(ThreadGroup.DELAY, "")
      threadGroup.setProperty(ThreadGroup.IS_SAME_USER_ON_NEXT_ITERATION, true)
      threadGroup.setProperty(TestElement.TEST_CLASS, ThreadGroup.getName())
      threadGroup.setProperty(TestElement.GUI_CLASS, ThreadGroupGui.getName())

      return threadGroup
   }

   /**
    * Returns the distinct host strings in first-seen order, or null when reading or parsing fails
    * (logged). It also sets harFile as a side effect.
    */
   public List getHttpDomainsList() {
      List listDomains = null
      try {
         harFile = new File(harFilePath + File.separatorChar + harFileName)
         def jsonObj = jsonSlurper.parse(harFile)

         listDomains = jsonObj.log.entries.request.url.findAll {it}
         // Uses the same "://" to next "/" slice as the filters, so the values returned can be
         // copied into listHttpDomains.
         listDomains = listDomains.collect {it-> it.substring(it.indexOf("://") + 3,it.indexOf("/", it.indexOf("://") + 3))}.toUnique()
      } catch (Exception e) {
         log.error("Exception occurred while parsing domains: " + e.getMessage())
         e.printStackTrace()
      }

      return listDomains
   }

   /**
    * Does nothing when the HAR file is missing; any failure is only logged, and the caller gets no
    * error.
    */
   public void generateJMX() {
      try {
         log.info("------" + listHttpDomains)

         harFile = new File(harFilePath + File.separatorChar + harFileName)

         if (harFile.exists()) {
            // Thread group name and output file name are the HAR name up to its first dot:
            // "login.flow.har" gives "login". A name with no dot makes substring throw.
            String threadName = harFileName.substring(0, harFileName.indexOf("."))
            // Must run before SetHttpHeaderManager, since it is what fills commonHeaders.
            HashTree txnCtlTree = BuildHttpTransactionsTree()
            TestPlan testPlan = SetTestPlan()
            HeaderManager httpHeaderManager = SetHttpHeaderManager()
            CookieManager httpCookieManager = SetHttpCookieManager()
            CacheManager httpCacheManager = SetHttpCacheManager()
            ConfigTestElement httpRequestDefaults = SetHttpRequestDefaults()
            ThreadGroup threadGroup = SetThreadGroup(threadName)

            HashTree testPlanTree = new ListedHashTree()
            testPlanTree.add(testPlan)
            testPlanTree.add(testPlan, httpHeaderManager)
            testPlanTree.add(testPlan, httpCookieManager)
            testPlanTree.add(testPlan, httpCacheManager)
            testPlanTree.add(testPlan, httpRequestDefaults)
            
            // add returns the thread group's subtree, so the transaction tree is placed under the
            // thread group rather than the plan.
            HashTree threadGroupHashTree = testPlanTree.add(testPlan, threadGroup)
            threadGroupHashTree.add(txnCtlTree)

            // Writes "<threadName>.jmx" in the HAR directory, truncating any existing file of that
            // name.
            SaveService.saveTree(testPlanTree, new FileOutputStream(harFilePath + File.separatorChar + threadName + ".jmx"))
            log.info("===== Saved to " + harFilePath + File.separatorChar + threadName + ".jmx =====")
         }
      } catch (Exception e) {
         log.error("Exception occurred while generating JMX: " + e.getMessage())
      }
   }
}
