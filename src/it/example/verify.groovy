import groovy.json.JsonSlurper

def json = { name -> new JsonSlurper().parse(new File(basedir, name)) }

// Job 1: the test-case tree of the full scan
def tree = json('develop_testcases.json')
def portal = tree.acme.portal
assert tree.acme.taas_metadata.name == 'Acme Corp'
assert tree.acme.taas_metadata.testcases_count == 4
assert portal.taas_metadata.name == 'Customer Portal'
assert portal.testcases*.locator == ['acme.portal.SmokeTest#homePageLoads']
assert portal.Login.taas_metadata.testcases_count == 3
def login = portal.Login.testcases.collectEntries { [(it.locator.split('\\+')[0]): it] }
def signIn = login['acme.portal.login.LoginTest#signIn']
assert signIn.name == 'User signs in'
assert [signIn.start_line, signIn.end_line] == [14, 16]
def signOut = login['acme.portal.login.LoginTest#signOut']
assert signOut.locator == 'acme.portal.login.LoginTest#signOut+openDashboard+signIn'
assert signOut.disabled
assert !login['acme.portal.login.LoginTest#openDashboard'].disabled

// Job 2: the test-case id mappings, on develop only
assert signIn.testcaseId == 'TC-101'
assert json('develop_duckymappings.json') == [[testscriptLocator: 'acme.portal.login.LoginTest#signIn', testcaseId: 'TC-101']]

// Job 3: the method-call map of the full scan
def calls = json('develop_methodcalls.json').collectEntries { [(it['class']): it.calls] }
assert calls.keySet() == ['acme.portal.SmokeTest', 'acme.portal.helper.LoginHelper',
                          'acme.portal.login.LoginTest', 'acme.portal.package-info'] as Set
assert calls['acme.portal.SmokeTest'] == [[caller: [funcName: 'signIn', line: 10, column: 21],
                                          callee: ['class': 'acme.portal.helper.LoginHelper', start: 7, end: 9]]]

// Job 4: the diff scan covers the changed class alone
def diffTree = json('feature-login_testcases.json')
assert diffTree.acme.portal.keySet() == ['taas_metadata', 'Login'] as Set
assert diffTree.acme.portal.Login.testcases.size() == 3
assert diffTree.acme.portal.Login.testcases.every { !it.containsKey('testcaseId') }
def diffCalls = json('feature-login_methodcalls.json')
assert diffCalls*.getAt('class') == ['acme.portal.login.LoginTest']
assert diffCalls[0].calls*.caller*.line == [15, 20]

true
