/*
 * Reads an upgrade-check reply that has a success flag, an error string and a results object
 * wrapping a single Rule, then flattens all of them into one VersionUpgrade. Unlike the other
 * results, this class holds success and errorString itself, so those values come from its own JSON
 * fields. getResultData copies those two fields and then each of the five rule fields.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

import com.pelvivio.aps.onsite.datacenter.data.VersionUpgrade;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionUpgradeResult extends BaseResult<VersionUpgrade>{

    private boolean success;
    private String errorString;
    private Results results;

    public VersionUpgradeResult() {
    }

    public String getErrorString() {
        return errorString;
    }

    public Results getResults() {
        return results;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "UpgradeResults{" +
                "success=" + success +
                ", errorString=" + errorString +
                ", results=" + results +
                "}";
    }

    public VersionUpgradeResult(boolean success, String errorString, Results results) {
        this.success = success;
        this.errorString = errorString;
        this.results = results;
    }

    @Override
    public VersionUpgrade getResultData() {
        VersionUpgrade upgrade = new VersionUpgrade();
        upgrade.setSuccess(this.success);
        upgrade.setErrorString(this.errorString);

        // Both results and its rule must be present before this call. Each rule field maps one to
        // one onto the VersionUpgrade.
        upgrade.setId(this.results.rule.getId());
        upgrade.setTitle(this.results.rule.getTitle());
        upgrade.setMessage(this.results.rule.getMessage());
        upgrade.setDisplayOnce(this.results.rule.isDisplayOnce());
        upgrade.setNeedUpgrade(this.results.rule.isNeedUpgrade());

        return upgrade;
    }

    public static class Results {

        private Rule rule;

        /**
         * Private, so only this file or Jackson, which overrides access modifiers by default, can
         * create a Results.
         */
        private Results() {
        }

        public Rule getRule() {
            return rule;
        }

        public void setRule(Rule rule) {
            this.rule = rule;
        }

        @Override
        public String toString() {
            return "Results{" +
                    "rule=" + rule +
                    "}";
        }

        private Results(Rule rule) {
            this.rule = rule;
        }
    }
}
